/*
 * Bridges a browser-side user agent to the cryptographic core, with each public method serving as
 * an entry point. init sets up logging, the Bouncy Castle provider, a settings database and proxy
 * properties. The keychain methods then register, sync or unlock a password-protected key store
 * kept beside the log file. processResponse creates a Session for each document ID, parsed from
 * the URI segment after "d", and stores it in the sessions map. processRequest,
 * processBindRequest, validateChunk and the notify methods later look that session up by the same
 * ID. Registration spans two calls that share the temporary key-pair fields, and most methods
 * catch their exceptions and report failure through return values or lastOperationSuccess.
 */
package com.solmenia.cipherdocs;

import com.solmenia.cipherdocs.gdocs.SessionSetupException;
import com.solmenia.cipherdocs.gdocs.client.HTTPConnectionWrapper;
import com.solmenia.cipherdocs.keychain.AuthUtils;
import com.solmenia.cipherdocs.keychain.KeyPairEntry;
import com.solmenia.cipherdocs.keychain.SimpleSyncedKeyStore;
import com.solmenia.cipherdocs.keychain.SyncedKeyStore;
import com.solmenia.cipherdocs.protocols.RequestSpec;
import com.solmenia.cipherdocs.protocols.Response;
import com.solmenia.cipherdocs.protocols.ResponseSpec;
import com.solmenia.cipherdocs.share.CertFinderException;
import com.solmenia.cipherdocs.share.PKIAssistant;
import com.solmenia.cipherdocs.share.WebCertFinder;
import com.solmenia.cipherdocs.share.X500Utils;
import com.solmenia.keyhub.KeyContainer;
import com.solmenia.keyhub.KeyHub;
import com.solmenia.keyhub.web.WebKeyHub;
import com.solmenia.util.Base64;
import com.solmenia.util.EncodingException;
import com.solmenia.util.EncodingHelper;

import java.applet.Applet;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.Authenticator;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.channels.FileChannel;
import java.security.Key;
import java.security.KeyPair;
import java.security.NoSuchAlgorithmException;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.X509CertSelector;
import java.security.cert.X509Certificate;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import javax.crypto.Cipher;

import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.jce.PKCS10CertificationRequest;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.openssl.PEMReader;
import org.bouncycastle.openssl.PEMWriter;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PluginFacade extends Applet 
{
  private static final long serialVersionUID = -7592497868160837316L;
	// Keeps track of the current session.
	private Session currSession;
	// Open sessions, keyed by document ID.
  private HashMap<String, Session> sessions;
	// Creates the sessions for the user agent.
  private UserAgentFacade facade = null;

  /**
   * URI string of the log file; its parent directory also holds data.db and cipherdocs.ks, and
   * checkCryptoStrength looks there for the policy jar folders.
   */
  private String loggingPath;

  /**
   * Set by init and most callbacks; those callbacks return a fallback value instead of throwing,
   * so the caller reads this flag through getLastOperationSuccess to tell success from fallback.
   */
  private boolean lastOperationSuccess;

  /**
   * Null until attemptSync, unlockKeyChain or processRegistrationRequest assigns it;
   * isNewDocument, processSharingRequest and processResponse all use it.
   */
  private SimpleSyncedKeyStore keyChain;

  /**
   * Created in init; it backs the stored user email, the last keychain version number and the
   * proxy configuration.
   */
  private Preferences preferences;

  /**
   * Registration state carried from processRegistrationRequest to processCollectResponse; the key
   * pairs are cleared only after the collect step stores and syncs them.
   */
  private String temporaryEmail;
  private KeyPair tempEncryptionPair;
  private KeyPair tempSigningPair;

  /**
   * Read once at class load, falling back to the default when the system property is absent; init
   * writes it back so getBaseServerURI sees the same value.
   */
  public static final String baseServerURI = System.getProperty("com.solmenia.cipherdocs.baseServerURI", "https://s.keyvault.example");

  /**
   * Return codes of attemptSync.
   */
  public static final int SYNC_ERROR_NOT_REGISTERED = 0;
  public static final int SYNC_ERROR_WRONG_PASSWORD = 1;
  public static final int SYNC_ERROR_NETWORK        = 2;
  public static final int SYNC_SUCCESS   = 3;

  /**
   * Return codes of isNewDocument.
   */
  public static final int NEW_DOCUMENT = 0;
  public static final int NOT_NEW_DOCUMENT = 1;
  public static final int ERROR_NEW_DOCUMENT = 2;

  /**
   * Return codes of checkCryptoStrength.
   */
  public static final int UNLIMITED_STRENGTH_SECURITY = 0;
  public static final int LIMITED_STRENGTH_SECURITY = 1;
  public static final int POLICY_CHANGED = 2;
    
	// Sets up logging, the Bouncy Castle provider and the preferences.
	public String init(String userAgentID, String logFileLocation) 
  {
		// The static field may hold the default rather than a set property, so writing it back
		// makes the property always present after init.
		System.setProperty("com.solmenia.cipherdocs.baseServerURI",PluginFacade.baseServerURI);
    		
    try
    {
      //attempt to redirect stderr to a log file
      PrintStream logStream = new PrintStream(new File(new URI(logFileLocation)));
      System.setErr(logStream);
    }
    catch(Exception e)
    {
      e.printStackTrace();
      System.out.println("Unable to set System.err, logging output will not be displayed:\n" + e.getMessage());
    }

    System.err.println("This is the new version of CipherDocs."); 

		try 
    {
			// Without the provider the PEM, CSR and elliptic-curve code used later cannot work, so
			// a failure here aborts init with null.
			Security.addProvider(new BouncyCastleProvider());
		} 
    catch (Exception e) 
    {
      System.err.println("failed to set Bouncy Castle as provider");
      e.printStackTrace();
      lastOperationSuccess = false;
      return null;
		}

		try 
    {
			// The callback methods depend on sessions and facade being created here, so init must
			// run before any of them.
			sessions = new HashMap<String, Session>();
			currSession = null;
			facade = new UserAgentFacade(userAgentID);
      loggingPath = logFileLocation;
      preferences = new Preferences();
      // The settings database sits in the same directory as the log file.
      preferences.initSettingsDB(new File(new URI(logFileLocation)).getParent() + File.separator + "data.db");
      //See if proxy settings exist and set properties accordingly. 
      checkForProxySettings();

		} 
    catch (Exception e) 
    {
			e.printStackTrace();
      lastOperationSuccess = false;
      return null;
		}

    // "OK" marks success; null marks failure, and the overloaded init checks for that null.
    lastOperationSuccess = true;
    System.err.println("Cipherdocs core initialised");
    return "OK";
  }

  public String init(String userAgentID, String logFileLocation, String proxyHost, String proxyPort, String proxyUsername, String proxyPassword) {
      // Runs the base init first, which applies any stored proxy configuration, and then
      // overwrites those properties with the explicit arguments.
      if(init(userAgentID, logFileLocation) == null)
         return null;
      try
      {
         System.getProperties().put( "proxySet", "true");
         System.getProperties().put( "http.proxyHost", proxyHost);
         System.getProperties().put( "http.proxyPort", proxyPort );
         System.getProperties().put( "https.proxyHost", proxyHost);
         System.getProperties().put( "https.proxyPort", proxyPort);
         // The authenticator is installed only when both credentials are non-empty, while the user
         // and password properties below are set for any non-null value, even an empty one.
         if(proxyUsername != null && !proxyUsername.isEmpty() && proxyPassword != null && !proxyPassword.isEmpty()){
            Authenticator.setDefault(new ProxyAuthenticator(proxyUsername, proxyPassword));
         }
         if(proxyUsername != null)
            System.getProperties().put("http.proxyUser", proxyUsername);
         if(proxyPassword != null)
            System.getProperties().put("http.proxyPassword", proxyPassword);
      }
      catch(Exception e) 
      {
         e.printStackTrace();
         lastOperationSuccess = false;
         return null;
      }

    lastOperationSuccess = true;
    return "OK";
  }

  public int checkCryptoStrength(){
     int maxKeyLen = 0;
     try { 
           // The maximum allowed AES key length reflects the active JCE policy; a value of 256 or
           // more counts as unlimited strength.
           maxKeyLen = Cipher.getMaxAllowedKeyLength("AES");
     }
     catch (NoSuchAlgorithmException e1)
     {
           e1.printStackTrace();
           return LIMITED_STRENGTH_SECURITY;
     } 
     if (maxKeyLen >= 256) 
     {
           System.err.println("The unlimited policy is in effect.");
           return UNLIMITED_STRENGTH_SECURITY;
     } 
     else 
     {
           System.err.println("The limited policy is in effect. There is less cryptographic strength available.");

           // attempt to copy the policies
           String jreHome      = System.getProperty("java.home");
           String version      = System.getProperty("java.version");
           String javaVersion  = "";
           // Picks the policy folder suffix: for example "1.7.0_80" gives "unlimitedPolicyFiles7",
           // and a version matching neither prefix gives the bare "unlimitedPolicyFiles".
           if( version.startsWith("1.6")) {
             javaVersion = "6";
           } else if (version.startsWith("1.7") || version.startsWith("7")) {
             javaVersion = "7";
           }
           String sep  = java.io.File.separator;
           try 
           {
              System.err.println(loggingPath);
              String currDirectory = new File(new URI(loggingPath)).getParent();
              // Both jars are copied into the JRE's lib/security directory; POLICY_CHANGED is
              // returned only if both copies succeed, and any failure, such as missing write
              // permission, yields LIMITED_STRENGTH_SECURITY.
              copyFile(new File(currDirectory + sep + "unlimitedPolicyFiles" + javaVersion + sep + "local_policy.jar"), new File(jreHome + sep + "lib" + sep + "security" + sep + "local_policy.jar"));
              copyFile(new File(currDirectory + sep + "unlimitedPolicyFiles" + javaVersion + sep + "US_export_policy.jar"), new File(jreHome + sep + "lib" + sep + "security" + sep + "US_export_policy.jar"));
              return POLICY_CHANGED;
           } 
           catch (Exception e) 
           {
              e.printStackTrace();
              System.err.println("Insufficient permissions to set policy by copying jars, starting in reduced-security 128-bit cipher security mode. Rerun your browser with adminstrative permissions to remedy this.");
              return LIMITED_STRENGTH_SECURITY;
           } 
     }
  }

  public static String getJVMInfo() throws JSONException
  {
       JSONObject obj = new JSONObject();
       String version  = System.getProperty("java.version");
       // For example "1.6.0_45" becomes "Java 6 (1.6.0_45)", while versions not matching these
       // prefixes are passed through unchanged.
       if( version.startsWith("1.6")) {
           version = "Java 6 (" + version + ")";
       } else if (version.startsWith("1.5")) {
           version = "Java 5 (" + version + ")";
       } else if (version.startsWith("1.7") || version.startsWith("7")) {
           version = "Java 7 (" + version + ")";
       }
       String sep  = java.io.File.separator;
       // The keys are display labels, trailing " : " included, so the caller can show them as they
       // are.
       obj.put("Your JVM version : ",  version);
       obj.put("Path to policy files : ", System.getProperty("java.home") + sep + "lib" + sep + "security");
       return obj.toString();
  }

  /**
   * Reads the property that init writes, so before init it returns null unless the property was
   * set externally.
   */
  public String getBaseServerURI() { return System.getProperty("com.solmenia.cipherdocs.baseServerURI"); }
  
  private static void copyFile(File sourceFile, File destFile) throws IOException {
    // A missing source raises FileNotFoundException, and a missing destination is created first;
    // FileOutputStream then truncates any existing destination.
    if(!sourceFile.exists()) {
        throw new FileNotFoundException("no source file " + sourceFile);
    }
    if(!destFile.exists()) {
        destFile.createNewFile();
    }
    try(FileChannel source = new FileInputStream(sourceFile).getChannel();
        FileChannel destination = new FileOutputStream(destFile).getChannel()) {
        // Copies source.size() bytes starting at position 0, and try-with-resources closes both
        // channels even on failure.
        destination.transferFrom(source, 0, source.size());
    }
  }


  public static boolean checkNetworkConnectivity() 
  {
    try
    {
      System.err.println("checking connectivity..");
      // Sends a GET to the base server URI; the result is true only for HTTP 200, and any
      // exception, such as an unreachable host or a bad URI, gives false.
      HTTPConnectionWrapper conn = new HTTPConnectionWrapper("", 5000);
      URI uri = new URI(PluginFacade.baseServerURI);
      Response response = conn.sendRequest("GET", uri, null, new HashMap<String, String>());
      if(response.getStatus() == 200)
        return true;
      else
        return false;
    }
    catch(Exception e)
    {
      e.printStackTrace();
      return false;
    }
  }

  public boolean isUserRegistered()
  {
    try
    {
      // Counts the user as registered when a non-empty email is stored in the settings database; a
      // database error also gives false.
      String possEmail = preferences.getUserEmailFromDB();
      if(possEmail == null || possEmail.isEmpty()){
        return false;
      } else {
        return true;
      }
    }
    catch(Exception e)
    {
      e.printStackTrace();
      return false;
    }
  }

  public boolean syncKeyChainRemotely(String password)
  {
    try
    {
      // Uses the stored email, and only SYNC_SUCCESS maps to true.
      if(attemptSync(preferences.getUserEmailFromDB(), password) == SYNC_SUCCESS)
        return true;
      else
        return false;
    }
    catch(SQLException e)
    {
      e.printStackTrace();
      return false;
    }
  }

  public int attemptSync(String email, String password)
  {
    try
    {
      System.err.println("attempting sync..");
      HTTPConnectionWrapper conn = new HTTPConnectionWrapper("", 5000);
      // The email is URL-encoded into the search query; the user counts as registered when the
      // returned "certs" array has at least one entry.
      URI uri = new URI(PluginFacade.baseServerURI + "/search?email=" + URLEncoder.encode(email, "UTF-8"));
      Response response = conn.sendRequest("GET", uri, null, new HashMap<String, String>());
      JSONObject responseObj = new JSONObject(new String(response.getBody()));
      boolean registered =  (responseObj.getJSONArray("certs").length() >= 1);

      System.err.println("registered: " + registered);

      if(registered)
      {
        //sync
        try
        {
          System.err.println("creating keychain from remote sync..");
          // Any exception inside this block, not only an uninitialized keychain, is reported as
          // SYNC_ERROR_WRONG_PASSWORD.
          keyChain = SimpleSyncedKeyStore.createFromRemoteSync(email, password, preferences);
          // Places the synced store at the same cipherdocs.ks path that localKeyChainExists and
          // unlockKeyChain use.
          keyChain.keyChain.setSaveLocation(new File(new URI(loggingPath)).getParent() + File.separator + "cipherdocs.ks");
          if(!keyChain.initialized())
            return SYNC_ERROR_WRONG_PASSWORD;
          keyChain.save();
        }
        catch(Exception e)
        {
          return SYNC_ERROR_WRONG_PASSWORD;
        }
        String savedEmail = preferences.getUserEmailFromDB();
        // Saves the email only when none is stored yet, so an existing stored email is never
        // overwritten here.
        if(savedEmail == null || savedEmail.isEmpty())
          preferences.saveUserIDToSettings(email);
        
        return SYNC_SUCCESS;
      }
      else
        return SYNC_ERROR_NOT_REGISTERED;
    }
    catch(Exception e)
    {
      // Failures outside the inner block, such as a network error, an unparsable body or a missing
      // "certs" key, all map to SYNC_ERROR_NETWORK.
      e.printStackTrace();
      return SYNC_ERROR_NETWORK;
    }
  }

  public boolean isUserLoggedIn(){
    return false;
  }

  public boolean localKeyChainExists(){
    try
    {
      // Same path as the one used by registration and attemptSync: cipherdocs.ks next to the log
      // file.
      String keyChainLocation = new File(new URI(loggingPath)).getParent() + File.separator + "cipherdocs.ks";

      File possKeyChain = new File(keyChainLocation);
      return possKeyChain.exists();
    }
    catch(Exception e)
    {
      e.printStackTrace();
      return false;
    }
  }

  public boolean unlockKeyChain(String password)
  {
    try
    {
      String keyChainLocation = new File(new URI(loggingPath)).getParent() + File.separator + "cipherdocs.ks";
      // Opens the local store with the stored email, the given password and the last version
      // number recorded in the settings database; any exception makes the method return false.
      keyChain = SimpleSyncedKeyStore.createFromLocalFile(keyChainLocation, preferences.getUserEmailFromDB(), password, preferences.getLastVersionNumFromDB());
      keyChain.setPreferencesObject(preferences);
      if(keyChain != null)
        return true;
      else
        return false;
    }
    catch(Exception e)
    {
      e.printStackTrace();
      return false;
    }
  }


  /**********************************************************************************************
  *********************** Callback functions **************************
  **********************************************************************************************/
  
	public String processRegistrationRequest(String uri, String method, String contentType, String body, String cookie)
	{
    try
    {
      // Only this exact content-type string is accepted; any other value ends in the plain-text
      // failure message below.
      if(!contentType.equals("application/json; charset=UTF-8"))
        throw new EncodingException("Unsupported registration data encoding: " + contentType);

      //parse the request
      JSONObject userInfo = new JSONObject(body);

      String email         = userInfo.getString("email");
      String password      = userInfo.getString("password");

      //construct keychain
      String keyChainLocation = new File(new URI(loggingPath)).getParent() + File.separator + "cipherdocs.ks";

      // Creates a fresh keychain at the standard path for the given password and email; it is
      // filled only later, in processCollectResponse.
      keyChain = SimpleSyncedKeyStore.createFresh(keyChainLocation, email, password);
      keyChain.setPreferencesObject(preferences);
      
      temporaryEmail = email;

      // csrs[0] requests a signing certificate for an ECDSA key with digitalSignature usage, and
      // csrs[1] requests one for an ECIES key with keyEncipherment usage.
      PKCS10CertificationRequest[] csrs = new PKCS10CertificationRequest[2];

      KeyPair signingKeypair = PKIAssistant.generateKeyPair("ECDSA");
      csrs[0] = PKIAssistant.generateCSR(X500Utils.makeX500PrincipalFromEmail(email), signingKeypair, new KeyUsage(KeyUsage.digitalSignature));

      KeyPair encryptionKeypair = PKIAssistant.generateKeyPair("ECIES");
      csrs[1] = PKIAssistant.generateCSR(X500Utils.makeX500PrincipalFromEmail(email), encryptionKeypair, new KeyUsage(KeyUsage.keyEncipherment));

      // The private keys stay in these fields until the server issues certificates, because
      // processCollectResponse stores each pair together with its certificate.
      tempSigningPair = signingKeypair;
      tempEncryptionPair = encryptionKeypair;
    
      
      // compute UUID, authentication tag
      byte[] uuid = keyChain.getUUID();
      // The UUID, its password-derived tag and the derived auth key go to the server in the
      // keychain_desc section of the rewritten body.
      byte[] uuidAuthTag = AuthUtils.computeUUIDAuthTag(password, uuid);
      Key authKey = AuthUtils.deriveAuthKey(password);

      String newBody = constructRequestJSONObject(csrs, uuid, uuidAuthTag, authKey).toString();

      return newBody;
    }
    catch(Exception e)
    {
      System.err.println("processRegistrationRequest failed due to exception:");
      e.printStackTrace();
      // On failure a plain message string is returned in place of the JSON body.
      return "Registration request unsuccessful: " + e.getMessage();      
    }


  }

  public String processCollectResponse(String uri, String body)
  {
		try 
    {
			JSONObject outputRep = new JSONObject();
			// Both the success and failure paths return the unchanged body wrapped under
			// responseBody.
			outputRep.put("responseBody", body.getBytes());

      JSONObject delivery = new JSONObject(body);
      Certificate[] certs = extractCertsFromJSONObject(delivery);

      Certificate signingCert    = null;
      // Certificates are matched by key-usage bit rather than by array position; the first
      // certificate with each bit wins, so one certificate carrying both bits would be used for
      // both roles.
      for(int i = 0; i < certs.length && signingCert == null; i++)
      {
        if(isUsedForSigning((X509Certificate)certs[i]))
          signingCert = certs[i];
       }

      // Without both certificates the method falls through to the failure path, leaving the
      // temporary pairs and the stored email untouched.
      if(signingCert == null)
        throw new Exception("A certificate for the signing key was not issued");

      Certificate keyEncCert = null;
      for(int i = 0; i < certs.length && keyEncCert == null; i++)
      {
        if(isUsedForKeyEncipherment((X509Certificate)certs[i]))
          keyEncCert = certs[i];
       }

      if(keyEncCert == null)
        throw new Exception("A certificate for the key-encipherment key was not issued");

      //store encryption keypair and certificate
      keyChain.addKeyPair(SyncedKeyStore.ALIAS_KEY_ENCIPHERMENT, tempEncryptionPair, keyEncCert);
      //store signing keypair and certificate
      keyChain.addKeyPair(SyncedKeyStore.ALIAS_SIGNING, tempSigningPair, signingCert);

      // The store is saved locally before syncing; the temporary pairs are cleared and the email
      // stored only after both steps succeed, so isUserRegistered turns true only after a complete
      // registration.
      keyChain.save();
      //sync to remote keystore
      keyChain.sync();

      tempEncryptionPair = null;
      tempSigningPair    = null;

      preferences.saveUserIDToSettings(temporaryEmail);

      lastOperationSuccess = true;
      System.err.println("registration succeeded");
			return outputRep.toString();
		} 
    catch (Exception e) 
    {
      System.err.println("processCollectResponse failed, returning original response, due to exception:");
			e.printStackTrace();
			JSONObject obj = new JSONObject();
      lastOperationSuccess = false;
			try 
      {
				obj.put("responseBody", body.getBytes());
				return obj.toString();
			} 
      catch (JSONException jse) 
      {
				jse.printStackTrace();
				return null;
			}
		}
  }

  public int isNewDocument(String uri)
  {
    try
    {
      // Syncs before checking so that keys added on other devices are visible; a null keychain or
      // any other exception yields ERROR_NEW_DOCUMENT.
      String documentID = extractIdFromPath(uri);
      URI indexingURI = getIndexingURI(uri);
      System.err.println("checking for doc " + indexingURI);

      //sync with server
      keyChain.sync();

      if(keyChain.contains(documentID))
        return NOT_NEW_DOCUMENT;

      // A key found in the key hub is also added to the local keychain, so the next check succeeds
      // locally.
      if(isInKeyHub(keyChain, indexingURI))
        return NOT_NEW_DOCUMENT;
      else
        return NEW_DOCUMENT;

    }
    catch(Exception e)
    {
      System.err.println("isNewDocument failed due to exception: ");
      e.printStackTrace();
      return ERROR_NEW_DOCUMENT;      
    }
  }


  public String processSharingRequest(String uri, String body)
  {
    try
    {
      // The body is form-encoded; requests without itemIds and notificationInfo are not shares and
      // get "IGNORE".
      Map<String, String> params = EncodingHelper.extractQueryParameters(body);
      if(params == null || !params.containsKey("itemIds") || !params.containsKey("notificationInfo"))
      {
        return "IGNORE";
      }

      String documentID = params.get("itemIds");

      JSONObject notificationInfo = new JSONObject(URLDecoder.decode(params.get("notificationInfo"), "UTF-8"));

      String recipientEmail = notificationInfo.get("recipient").toString();
      // Extract the email address from the string.
      recipientEmail = recipientEmail.replaceAll("^(\\\"(?:[^\\\\\\\"]+|\\\\.)*\\\")?.*<(.*)>.*$", "$2");
             
      URI indexURI = getIndexingURIGivenID(documentID);
      System.err.println("preparing to share " + documentID + " (" + indexURI + ")with " + recipientEmail);

      // "IGNORE" tells the caller to let the share pass unmodified.
      if(!keyChain.contains(documentID))
      {
        // We only want to share keys that are in the chain already.
        return "IGNORE";        
      }

      Iterator<Certificate> certs = searchForCerts(recipientEmail);
      Certificate selCert = null;
      // Takes the first of the recipient's certificates that has the keyEncipherment bit; a
      // recipient without one gets the "not a CipherDocs user" reply.
      while(certs.hasNext() && selCert == null)
      {
        Certificate cert = certs.next();

        if(isUsedForKeyEncipherment((X509Certificate)cert))
          selCert = cert;
      }

      if(selCert != null)
      {
        KeyHub hub = new WebKeyHub(new URI(PluginFacade.baseServerURI + "/share"));
        Key key = keyChain.getKey(documentID);
        KeyContainer keyContainer = new KeyContainer(indexURI, key);      
        // The document key is stored in the hub for that certificate under the same prefix:ID URI
        // that isInKeyHub later queries.
        hub.put(selCert, keyContainer);

        //send new body back to the User Agent
        return "The key for this document has been shared with " + recipientEmail;
      }
      else
        return recipientEmail + " is not a CipherDocs user.";
    }
    catch(Exception e)
    {
      System.err.println("processSharingRequest failed due to exception:");
      e.printStackTrace();
      return "Share request unsuccessful: " + e.getMessage();
    }
    
  }

	public String processRequest(String uri, String method, String contentType, String body, String cookie) 
  {
		try
    {
      URI requestURL = new URI(uri);
      // Needs a session created earlier by processResponse for the same document ID; otherwise the
      // method fails and returns an empty string.
      String id = extractIdFromPath(uri);

			RequestSpec inReq = new RequestSpec(requestURL, method, contentType, body.getBytes("UTF-8"));

			if (sessions.containsKey(id))
				currSession = sessions.get(id);
			else
				currSession = null;

			if (currSession == null)
				throw new Exception("Current session object is null.");

			byte[] newRequest = currSession.processRequest(inReq).getBody();

			if(newRequest == null)
				throw new Exception("Modified request is null.");

      lastOperationSuccess = true;
			return new String(newRequest);
		} 
    catch (Exception e) 
    {
      System.err.println("processRequest failed, returning original request, due to exception:");
			e.printStackTrace();
      lastOperationSuccess = false;
      return "";
		}
	}

	public String processResponse(String uri, String body, String cookie) 
  {
		try 
    {
      URI responseURL = new URI(uri);
      String id = extractIdFromPath(uri);

			ResponseSpec originalResponse = new ResponseSpec(responseURL, body.getBytes("UTF-8"));

			Properties props = new Properties();
			// Properties rejects a null value, so a null cookie leads to the fallback response.
			props.setProperty("Cookie", cookie);
      props.setProperty("UserEmail",   "foo@bar.com"); // placeholder address
			// A new session is created for every response; put replaces any session already stored
			// for this document ID.
			currSession = facade.createSession(new URI("https://" + responseURL.getHost() + "/"), props, keyChain);

			if (currSession == null) 
				throw new Exception("Current session is null.");      

			sessions.put(id, currSession);

			String newResponse = currSession.processResponseAsBytesJSON(originalResponse);

			if (newResponse == null)
				throw new Exception("Modified response is null.");
      
      lastOperationSuccess = true;
			return newResponse;
		} 
    catch (Exception e) 
    {
      System.err.println("processResponse failed, returning original response, due to exception:");
			e.printStackTrace();
			JSONObject obj = new JSONObject();
      lastOperationSuccess = false;
			try 
      {
        // The fallback wraps the original body under responseBody, matching the success format so
        // the caller can use it either way.
        obj.put("responseBody", body.getBytes());
        return obj.toString();
			} 
      catch (JSONException jse) 
      {
        jse.printStackTrace();
        return null;
      }
		}
	}

  public boolean validateChunk(String uri, String body){
    try {
      String id = extractIdFromPath(uri);
      if(sessions.containsKey(id))
        currSession = sessions.get(id);
      else 
        currSession = null;

      if(currSession == null)
        throw new SessionSetupException("Current session object is null.");

      boolean valid = currSession.validateChunk(uri, body);
      return valid;

    } catch(SessionSetupException sse) {
      sse.printStackTrace();
      return true;
    }
    catch(Exception e){
       e.printStackTrace();
       return false; 
    }
  }

  public String processBindRequest(String uri)
  {
		try
    {
      URI requestURL = new URI(uri);
      String id = extractIdFromPath(uri);

			// A bind request is treated as a GET with no content type and no body, routed through
			// the document's existing session.
			RequestSpec inReq = new RequestSpec(requestURL, "GET", null, null);

			if (sessions.containsKey(id))
				currSession = sessions.get(id);
      else 
        currSession = null;

			if (currSession == null)
				throw new Exception("Current session object is null.");

			byte[] newRequest = currSession.processRequest(inReq).getBody();

			if(newRequest == null)
				throw new Exception("Modified bind request is null.");

			JSONObject obj = new JSONObject();
			// The rewritten body is wrapped under responseBody; failure returns null.
			obj.put("responseBody", newRequest);

      lastOperationSuccess = true;
			return obj.toString();
		}
    catch(Exception e)
    {
      System.err.println("processBindRequest failed, returning original request, due to exception:");
			e.printStackTrace();
      lastOperationSuccess = false;
      return null;
    }
  }
  
  public void notifyDocumentClose(String uri) 
  {
    try
    {
      String id = extractIdFromPath(uri);
      System.err.println("trying to close session for id " + id);

			if (sessions.containsKey(id))
      {
        // Disconnects before removal; if disconnect throws, the entry stays in the map and the
        // flag is set to false.
        sessions.get(id).disconnect();
        sessions.remove(id);
      }
    }
    catch(Exception e)
    {
      e.printStackTrace();
      lastOperationSuccess = false;
      return;      
    }

    lastOperationSuccess = true;
  }

  public void notifyRevisionRevert(String uri, String body)
  {
    try
    {
      String id = extractIdFromPath(uri);
      System.err.println("trying to revert session for id " + id);

			// An ID with no session is silently skipped but still counts as success.
			if (sessions.containsKey(id))
        sessions.get(id).notifyDocumentRevert(uri, body);
    }
    catch(Exception e)
    {
      e.printStackTrace();
      lastOperationSuccess = false;
      return;      
    }

    lastOperationSuccess = true;
  }

  public boolean getLastOperationSuccess(){
    return lastOperationSuccess;
  }




  /**********************************************************************************************
  *********************** Util functions **************************
  **********************************************************************************************/

  private String extractIdFromPath(String uri)
  {
    String[] parts = uri.split("/");
    for(int i = 0; i < parts.length; i++)
    {
      // the document ID follows the "d" path segment
      if(parts[i].equalsIgnoreCase("d"))
      {
        return parts[i+1];
      }
    }
    
    return null;
  }

  private String pruneURI(String uri)
  {
    // Joins every segment but the last with no separators, so "a/b/c" gives "ab".
    String[] parts = uri.split("/");
    StringBuilder whole = new StringBuilder();
    for(int i = 0; i < parts.length - 1; i++)
    {
      whole.append(parts[i]);
    }
    return whole.toString();
  }

  private URI getIndexingURI(String uri) throws URISyntaxException
  {
    // Indexes a document as a fixed prefix, a colon and the ID; isInKeyHub recovers the ID by
    // splitting on the colon.
    return new URI("docs.google.com:" + extractIdFromPath(uri));
  }

  private URI getIndexingURIGivenID(String documentID) throws URISyntaxException
  {
    return new URI("docs.google.com:" + documentID);
  }

  public String returnInput(String input)
  {
    return input;
  }

  private boolean isInKeyHub(SimpleSyncedKeyStore keyChain, URI indexingURI) throws Exception
  {
    try
    {
      KeyHub hub = new WebKeyHub(new URI(PluginFacade.baseServerURI + "/share"));
      // The hub lookup is authorised with the certificate and key pair stored under the
      // key-encipherment alias.
      KeyPairEntry encKey = (KeyPairEntry)this.keyChain.keyChain.getEntry(SyncedKeyStore.ALIAS_KEY_ENCIPHERMENT);

      KeyContainer container = hub.get(indexingURI, encKey.getCertificate(), encKey.getKeyPair());

      if(container == null)
        return false;
      else
      {
        // Stores the retrieved key under the plain document ID and saves the store, so later
        // contains checks find it locally.
        this.keyChain.addKey(indexingURI.toString().split(":")[1], container.getKey());
        this.keyChain.save();
        return true;
      }
    }
    catch(Exception e)
    {
      // Rethrows as a plain Exception that keeps only the message.
      throw new Exception(e.getMessage());
    }
  }

  private Certificate[] extractCertsFromJSONObject(JSONObject delivery) throws IOException, JSONException
  {
    JSONArray certsJSONArray = delivery.getJSONArray("certs");
    // The result has one entry per JSON string, each parsed from PEM and cast to Certificate.
    Certificate[] certs = new Certificate[certsJSONArray.length()];
    for(int i = 0; i < certsJSONArray.length(); i++)
    {
      String certPEM = certsJSONArray.getString(i);
      PEMReader pemReader = new PEMReader(new StringReader(certPEM));
      certs[i] = (Certificate)pemReader.readObject();
    }

    return certs;

  }

  private boolean isUsedForSigning(X509Certificate cert)
  {
    // Index 0 of the X.509 key-usage array is digitalSignature; a certificate without the
    // extension returns null here, and the resulting exception is handled by the caller's catch.
    return cert.getKeyUsage()[0];
  }

  private boolean isUsedForKeyEncipherment(X509Certificate cert)
  {
    // Index 2 of the key-usage array is keyEncipherment.
    return cert.getKeyUsage()[2];
  }

  private Iterator<Certificate> searchForCerts(String email) throws CertFinderException
  {
    try
    {
      WebCertFinder certFinder = new WebCertFinder(new URI(PluginFacade.baseServerURI + "/search"));
      X509CertSelector sel = new X509CertSelector();
      // Finds certificates whose subject is the principal built from the email; a bad search URI
      // is reported as CertFinderException.
      sel.setSubject(X500Utils.makeX500PrincipalFromEmail(email));

      return certFinder.find(sel);
    }
    catch(java.net.URISyntaxException e)
    {
      throw new CertFinderException(e.getMessage());
    }

  }

  private JSONObject constructRequestJSONObject(PKCS10CertificationRequest[] csrs, byte[] uuid, byte[] uuidAuthTag, Key authKey) throws IOException, JSONException
  {
    // Produces {"keychain_desc":{"uuid","uuid_mac","auth_key"},"csrs":[PEM strings]}, with the
    // byte values Base64-encoded and the CSRs kept in array order.
    JSONObject request = new JSONObject();
        
    JSONArray csrsJSON = new JSONArray();

    JSONObject keychainJSON = new JSONObject();
    keychainJSON.put("uuid", Base64.encode(uuid));
    keychainJSON.put("uuid_mac", Base64.encode(uuidAuthTag));
    keychainJSON.put("auth_key", Base64.encode(authKey.getEncoded()));

    request.put("keychain_desc", keychainJSON);

    for(int i = 0; i < csrs.length; i++)
    {
      StringWriter strWriter = new StringWriter();
      PEMWriter pemWriter = new PEMWriter(strWriter);
      pemWriter.writeObject(csrs[i]);
      pemWriter.flush();
    
      csrsJSON.put(strWriter.getBuffer().toString());        
    }

    request.put("csrs", csrsJSON);

    return request;
  }

  public String decodeException(Exception e){
    // Requires an exception with a non-null cause and returns the cause's message.
    e.getCause().printStackTrace();
    return e.getCause().getMessage();
  }

  public boolean saveUserSettings(String settings){
    try{
      JSONObject settingsJSON = new JSONObject(settings);
      // Stores the new proxy configuration and applies it immediately; any failure returns false.
      preferences.saveProxyConfigToSettings(settingsJSON);
      checkForProxySettings();
    } catch(Exception e){
      e.printStackTrace();
      return false;
    }
    return true;

  }

  private void checkForProxySettings() throws Exception {
      // Array layout as used here: [0] user, [1] password, [2] host, [3] port.
      String[] proxySettings = preferences.getProxyConfigFromDB();
      if(proxySettings == null){
         // Only proxySet is reset; host and port properties set earlier remain in place.
         System.getProperties().put( "proxySet", "false");
      } else {
         System.getProperties().put( "proxySet", "true" );
         System.getProperties().put( "http.proxyHost", proxySettings[2]);
         System.getProperties().put( "http.proxyPort", proxySettings[3]);
         System.getProperties().put( "https.proxyHost", proxySettings[2]);
         System.getProperties().put( "https.proxyPort", proxySettings[3]);

         // Follows the same credential rules as the overloaded init: an authenticator only for two
         // non-empty values, and properties for any non-null ones.
         if(proxySettings[0] != null && !proxySettings[0].isEmpty() && proxySettings[1] != null && !proxySettings[1].isEmpty()){
            Authenticator.setDefault(new ProxyAuthenticator(proxySettings[0], proxySettings[1]));
         }
         if(proxySettings[0] != null)
            System.getProperties().put("http.proxyUser", proxySettings[0]);
         if(proxySettings[1] != null)
            System.getProperties().put("http.proxyPassword", proxySettings[1]);
      }
  }

  public boolean settingsNeeded(){
    return preferences.settingsNeeded();
  }
}
