package com.solmenia.cipherdocs.gdocs.revisions;

import com.solmenia.cipherdocs.gdocs.EditController;
import com.solmenia.cipherdocs.gdocs.client.DefaultMutation;
import com.solmenia.cipherdocs.gdocs.client.DeleteMutation;
import com.solmenia.cipherdocs.gdocs.client.InsertMutation;
import com.solmenia.cipherdocs.gdocs.client.Mutation;
import com.solmenia.cipherdocs.gdocs.client.SpecialMutation;
import com.solmenia.cipherdocs.gdocs.security.CipherTransformation;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Responsible for fetching large numbers and ranges of revisions and parsing them into the model so they 
 * can be used by the other components
 */
public class RevisionSyncAgent extends Thread {

	
	private EditController editController;
	private RevisionManager revisionManager;
	private CipherTransformation cipher;
	
	public RevisionSyncAgent(EditController editController, RevisionManager revisionManager) {
		this.editController = editController;
		this.revisionManager = revisionManager;
	}
	public RevisionSyncAgent(EditController editController, RevisionManager revisionManager,CipherTransformation cipher) {
		this.editController = editController;
		this.revisionManager = revisionManager;
		this.cipher  = cipher;
	}
	
	/**
	 * Only fetches when the editor reports a revision beyond the newest one held. Any failure
	 * while parsing or adding is printed and swallowed, so the manager keeps the revisions it
	 * already had.
	 */
	public void performLoadRevisions() {
		
		int apparentNewRev = editController.getRevision();
		
		int mostRecentRev = revisionManager.getMostRecentRevisionNo();
		System.err.println("sending request for revisions from the server from " + mostRecentRev + " to " + (apparentNewRev));
		
		if(editController.getRevision() > revisionManager.getMostRecentRevisionNo()) {
			JSONArray revArray = editController.loadRevisions(mostRecentRev,apparentNewRev);
			try {
				revisionManager.addRevisions(parseRevisions(mostRecentRev, revArray),cipher);
			} catch(Exception e) {
				e.printStackTrace();
			}
		}
		

	}
	
	/**
	 * Each entry is an array with the command object at element 0 and the session at element 4. A
	 * revision's number is startRevisionNo + i + hackOffset. For example, with start 10, a
	 * null-session entry followed by a valid one gives the valid one number 10. Entries with other
	 * command types add nothing but still take a number. An empty array gives an empty list.
	 */
	public static List<Revision> parseRevisions(int startRevisionNo, JSONArray revisionArray) throws Exception {
		
		List<Revision> revisions = new LinkedList<Revision>();
		
		// bunch of initialisations
		List<Mutation> mutations = null;
		String command = "";
		int earliestIndex = -1;
		JSONObject revObj = null;
		JSONObject cmdObj = null;
		JSONArray revArray = null;
		String session = "";
		
		int hackOffset = 0;
		
		// iterate over the entire array
		for (int i = 0; i < revisionArray.length(); i++) {

			revArray = revisionArray.getJSONArray(i);
			
		
			
			revObj = revArray.getJSONObject(0);
			// Throws JSONException if an entry has fewer than five elements.
			Object sessionObj = revArray.get(4);
			// A JSON null here is JSONObject.NULL, whose toString is "null", so the check below
			// treats it the same as a missing value.
			session = sessionObj == null ? "null" : sessionObj.toString();
			
			
			if (!session.equals("null")) {
				cmdObj = revObj; // cmd might not be initialised if
												// session is null
				command = cmdObj.getString("ty");

				// run down the rabbit holes to get the Mutations
				if (command.equals("mlti") || command.equals("is")
						|| command.equals("ds") || command.equals("as")) {

					try {
						// A numeric session is rewritten in hex, so "255" becomes "ff". A
						// non-numeric session is kept as it is.
						session = Long.toHexString(Long.parseLong(session));
					} catch (NumberFormatException nfe) {
					}

					mutations = new LinkedList<Mutation>();
					// Reset for each revision. It stays -1 when the revision holds no insert.
					earliestIndex = -1;

					if (command.equals("mlti")) {
						JSONArray arr = cmdObj.getJSONArray("mts");
						for (int j = 0; j < arr.length(); j++) {
							JSONObject mutationObj = arr.getJSONObject(j);
							earliestIndex = processCommandMutation(mutations,
									earliestIndex, mutationObj);
						}
					} else {
						// we're dealing with a single mutation object
						JSONObject mutationObj = cmdObj;
						earliestIndex = processCommandMutation(mutations,
								earliestIndex, mutationObj);
						
					}
					
					// TODO this is a bit convoluted and should be done more cleanly at some point
					Revision newRev = new Revision("dummy", session, (startRevisionNo+i+hackOffset), earliestIndex,
							mutations);
					// Must run before pruning, which reads the regIs and regDs buckets that this
					// fills.
					newRev.categoriseMutations();
					newRev = pruneMutationsInRevision(newRev); // look for and prune double quote motifs
					revisions.add(newRev);
					
				
				}
			}
			
			else {
				// revisions with a null session are skipped and don't count towards the numbering
				hackOffset-=1;
			}

		}

		return revisions;

	}
	
	
	
	
	
	// TODO This can be generalised to look for any subsequence of 1 mutation followed by its complement
	// (or hopefully rather it can trigger some smart transformation - TODO get some advice on that later if necessary)
	private static Revision pruneMutationsInRevision(Revision rev) {
		
		// Drops an insert that contains a quote, together with a delete whose bucket entry is
		// equal to it, but only when both cover the same number of characters. Removals are
		// collected first and applied after the loop, so regIs is not modified while it is being
		// iterated.
		List<Mutation> mutations = rev.getMutations();
		ArrayList<Mutation> mutationsToRemove = new ArrayList<Mutation>();
		ArrayList<Revision.BucketEntry> insertionsToRemove = new ArrayList<Revision.BucketEntry>();
		
		for(Revision.BucketEntry entry : rev.regIs) {
			InsertMutation mutation = (InsertMutation) mutations.get(entry.index);
			if(rev.regDs.contains(entry) && (mutation.getContent().contains("\"") || mutation.getContent().contains("\'"))) {
				// consider this for a possible prune
				Revision.BucketEntry deletion = rev.regDs.get(rev.regDs.indexOf(entry));
				DeleteMutation delMutation = (DeleteMutation) mutations.get(deletion.index);
				
				
				// The end position is inclusive: a delete from 5 to 7 covers 3 characters and
				// matches a 3-character insert.
				if(
						delMutation.getEndPosition() - (delMutation.getStartPosition() - 1) 
						== mutation.getContent().length()) {
					// this means the mutations are complementary
					mutationsToRemove.add(delMutation);
					mutationsToRemove.add(mutation);
					rev.regDs.remove(deletion);
					insertionsToRemove.add(entry);
					continue;
				}

			}

			
		}
		
		// remove stuff from entries and add the contents to the removal list
		for(Revision.BucketEntry entry : insertionsToRemove) {
			rev.regIs.remove(entry);
		}
		
	
		for(Mutation mutation : mutationsToRemove) {
			mutations.remove(mutation);
		}
		
		rev.setMutations(mutations);
		return rev;
	
	}
	

	/**
	 * Recurses into nested "mlti" lists. Only inserts move earliestIndex, to the smallest insert
	 * position seen. Deletes are added without affecting it. Any type not handled below, and any
	 * "as" that is not a link, adds nothing and returns earliestIndex unchanged.
	 */
	private static int processCommandMutation(List<Mutation> mutations, int earliestIndex, JSONObject mutationObj) throws JSONException {
		switch (mutationObj.getString("ty")) {
		
		case "mlti":
			JSONArray arr = mutationObj.getJSONArray("mts");
			for (int i = 0; i < arr.length(); i++) {
				JSONObject o = arr.getJSONObject(i);
				earliestIndex = processCommandMutation(mutations, earliestIndex, o);
			}
			break;
		
		case "is":
			int pos = mutationObj.getInt("ibi");
			mutations.add(new InsertMutation(pos,mutationObj.getString("s")));
			if (earliestIndex == -1 || pos < earliestIndex) {
				earliestIndex = pos;
			}
			break;
		case "ds":
			mutations.add((new DeleteMutation(
					mutationObj.getInt("si"), mutationObj.getInt("ei"))));
			break;
		case "as":
			// we want to do nothing with a paragraph alter mutation
			// for now mainly because we don't know how to handle it
			if(mutationObj.get("st").equals("link")) {
				
				try{
					if(mutationObj.has("sm")) {
						JSONObject specialMutation = mutationObj.getJSONObject("sm");
						if(specialMutation.has("lnks_link")) {
							if(specialMutation.get("lnks_link") != null) {
								mutations.add(new SpecialMutation(mutationObj));
							}
						}
					
					}
				}
				catch(JSONException je) {
					je.printStackTrace();
				}
				break;
			
			}
		}
		
		return earliestIndex;
	}
	
	/**
	 * Each start of this thread performs exactly one load.
	 */
	@Override
	public void run() {
		performLoadRevisions();
	}
	
	
	/**
	 * Puts a JSONArray of json mutations into a list of Mutations
	 */
	public static List<Mutation> JSONMutationsToList(JSONArray JSONmutations) throws Exception {
		
		// Flat list only, with no "mlti" recursion. Unlike processCommandMutation, unknown types
		// and non-link "as" mutations become DefaultMutation, so they are kept rather than
		// dropped.
		List<Mutation> mutations = new LinkedList<Mutation>();
		int earliestIndex = -1;
		String command = "";
		
		for(int j = 0; j < JSONmutations.length(); j++) {
			
			JSONObject mutationObj = JSONmutations.getJSONObject(j);
			command = mutationObj.getString("ty");
			
			if(command.equals("is")) {
				int pos = mutationObj.getInt("ibi");
				mutations.add(new InsertMutation(pos,mutationObj.getString("s")));
				if(earliestIndex == -1 || pos < earliestIndex) {
					earliestIndex = pos;
				}
			}
			
			else if(command.equals("ds")) {
				mutations.add((new DeleteMutation(
						mutationObj.getInt("si"), mutationObj.getInt("ei"))));
			}
			
			else if(command.equals("as")) {
				// we want to do nothing with a paragraph alter mutation
				// for now mainly because we don't know how to handle it
				if(mutationObj.get("st").equals("link")) {
					
					try{
						if(mutationObj.has("sm")) {
							JSONObject specialMutation = mutationObj.getJSONObject("sm");
							if(specialMutation.has("lnks_link")) {
								if(specialMutation.get("lnks_link") != null) {
									mutations.add(new SpecialMutation(mutationObj));
								}
							}
						
						}
					}
					catch(JSONException je) {
						je.printStackTrace();
					}
					
				}
				else {
					mutations.add(new DefaultMutation(mutationObj));
				}
			} 
			else {
				mutations.add(new DefaultMutation(mutationObj));
			} 
			
		}

		return mutations;
	}
	
	

	

	

}
