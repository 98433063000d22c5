package com.solmenia.eazichain;

/**
 * A device found by discovery, on which a key chain can be constructed.
 */
public class Device {
	private String name;
	private String address;
	
	public Device(String name, String address) {
		this.name = name;
		this.address = address;
	}
	
	public String getName() {
		return name;
	}
	
	public String getAddress() {
		return address;
	}
}
