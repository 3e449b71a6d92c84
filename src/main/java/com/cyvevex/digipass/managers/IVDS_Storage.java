package com.cyvevex.digipass.managers;

import com.cyvevex.digipass.managers.excxeption.VDS_StorageException;

/**
 * Interface that must be implemented in order to save the data.
 * Access to the data should be done in a synchronized block in order to be threadsafe.
 */
public interface IVDS_Storage
{

	/**
	 * Open access to the data.
	 * To be called before saving or loading data.
	 * @throws VDS_StorageException Arising when there is an error accessing the data.
	 */
	void open() throws VDS_StorageException;

	/**
	 * Save the data.
	 * @throws VDS_StorageException Arising when there is an error accessing the data.
	 */
	void commit() throws VDS_StorageException;

	/**
	 * Get a string value from the store based on the key.
	 * @param key The key used to save the data.
	 * @return The string associated to this key.
	 * @throws VDS_StorageException Arising when there is an error accessing the data.
	 */
	String readString(String key) throws VDS_StorageException;

	/**
	 * Save a string value.
	 * @param key The key used to save the data.
	 * @param value The string to save.
	 * @throws VDS_StorageException Arising when there is an error accessing the data.
	 */
	void putString(String key, String value) throws VDS_StorageException;

	/**
	 * Get a byte array from the store based on the key.
	 * @param key The key used to save the data.
	 * @return The byte array associated to this key.
	 * @throws VDS_StorageException Arising when there is an error accessing the data.
	 */
	byte[] getBytes(String key) throws VDS_StorageException;

	/**
	 * Save a byte array.
	 * @param key The key used to save the data.
	 * @param value The byte array to save.
	 * @throws VDS_StorageException Arising when there is an error accessing the data.
	 */
	void putBytes(String key, byte[] value) throws VDS_StorageException;

	/**
	 * Delete all stored values.
	 * @throws VDS_StorageException Arising when there is an error accessing the data.
	 */
	void clear() throws VDS_StorageException;
}
