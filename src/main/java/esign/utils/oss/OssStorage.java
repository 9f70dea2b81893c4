/*
 * Declares the object-store operations: several upload forms that each return the stored key, byte
 * and text downloads by key, time-limited download links, and an existence check. The keys that
 * uploads return are the ones that the download, link and exist methods take.
 */
package esign.utils.oss;

import esign.utils.constants.MimeTypeUtil;
import esign.utils.constants.TimeDuration;
import esign.utils.exception.BusinessException;

import java.io.File;
import java.io.InputStream;

/**
 * A file store: uploads return the key that the content is stored under.
 */
public interface OssStorage {

	String uploadFile(File file, String folder, String prefix, String fileName) throws BusinessException;

	String uploadFile(InputStream file, String folder, String prefix, String fileName, String newKey)
			throws BusinessException;

	String uploadFile(InputStream file, String folder, String specName, MimeTypeUtil type) throws BusinessException;

	String uploadFile(String fileName, InputStream file, String folder, String specName, MimeTypeUtil type)
			throws BusinessException;

	String uploadBytes(byte[] bytes, String folder, String prefix, String key) throws BusinessException;

	String uploadStream(String xml, String folder, String key) throws BusinessException;

	byte[] downloadFileByte(String ossKey) throws BusinessException;

	String downloadString(String path) throws BusinessException;

	String downloadFileURI(String ossPath, TimeDuration linkTimeout) throws BusinessException;

	/**
	 * exist is the only method that declares no BusinessException.
	 */
	boolean exist(String ossKey);
}
