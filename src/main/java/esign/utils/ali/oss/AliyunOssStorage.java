/*
 * Stores and fetches objects in Aliyun OSS for one default bucket, using two clients built from
 * credentials read from the environment. Each upload method turns a file, stream, byte array or
 * string into a put on the internal client. It builds the key as the folder plus "/" plus a given
 * name or a random UUID, and returns that key. Downloads read the whole object into memory, and
 * presigned URLs come from either client; when the default bucket does not yield the object, both
 * treat the key's first path segment as a bucket name. Failures surface as BusinessException codes
 * from ErrorCodes.
 */
package esign.utils.ali.oss;

import com.aliyun.oss.OSSClient;
import com.aliyun.oss.OSSException;
import com.aliyun.oss.model.OSSObject;
import com.aliyun.oss.model.ObjectMetadata;

import esign.utils.constants.MimeTypeUtil;
import esign.utils.constants.TimeDuration;
import esign.utils.exception.ErrorCodes;
import esign.utils.exception.BusinessException;
import esign.utils.oss.OssStorage;
import esign.utils.secureurl.SecureUrl;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.UUID;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * oss 存储.
 */
public class AliyunOssStorage implements OssStorage {
	private static final Logger logger = LoggerFactory.getLogger(AliyunOssStorage.class);

	/**
	 * Both credentials are read once, when the class loads, so later changes to the environment
	 * reach no instance.
	 */
	private static final String accessKeyId = System.getenv().getOrDefault("OSS_ACCESS_KEY_ID", "YOUR_ACCESS_KEY_ID");
	private static final String accessKeySecret = System.getenv().getOrDefault("OSS_ACCESS_KEY_SECRET", "YOUR_ACCESS_KEY_SECRET");

	/**
	 * 阿里云内网接口
	 */
	private static final String internalEndpoint = "http://oss-cn-hangzhou-internal.aliyuncs.com";

	/**
	 * 阿里云外网接口
	 */
	private static final String publicEndpoint = "http://oss-cn-hangzhou.aliyuncs.com";

	/**
	 * 上传文件大小
	 */
	private static final long maxFileSize = 400 * 1024 * 1024;

	private static final String pathSeparator = "/";

	/**
	 * Uses the endpoint chosen in the constructor, so with internal set to false it talks to the
	 * public endpoint too; every put, read and existence check goes through it.
	 */
	private OSSClient internalClient;

	/**
	 * Always bound to the public endpoint; only signedDownloadUrl uses it, and only when isPublic
	 * is true.
	 */
	private OSSClient publicClient;

	/**
	 * Default bucket: every put targets it, and every read tries it first.
	 */
	private String bucket;

	private String endpoint;

	/**
	 * Used to encode and decode string content and as the charset label in the filename* part of
	 * the download header.
	 */
	private static final String charset = "utf-8";

	/**
	 * Prefix used by uploadStream when no key is given.
	 */
	private static final String defaultPrefix = "global";

	/**
	 * @param bucket
	 *            oss的存储桶、文件夹
	 * @param internal
	 *            true为内网、 false为外网访问
	 */
	public AliyunOssStorage(String bucket, boolean internal) {
		this.bucket = bucket;
		endpoint = resolveEndpoint(internal);
		logger.info("use the oss. endpoint:{}", endpoint);

		this.internalClient = new OSSClient(endpoint, accessKeyId,
				accessKeySecret);
		this.publicClient = new OSSClient(publicEndpoint, accessKeyId,
				accessKeySecret);
	}

	@Override
	public String uploadFile(File file, String folder, String prefix, String fileName) throws BusinessException {
		// The stream opened here is closed by the overload below after the put; newKey is null, so
		// the key always ends in a random UUID.
		InputStream content = this.openFileStream(file);
		return this.uploadFile(content, folder, prefix, fileName, null);
	}

	@Override
	public String uploadFile(InputStream file, String folder, String prefix, String fileName, String newKey)
			throws BusinessException {
		String path = folder + pathSeparator;

		int length = getStreamLength(file);

		ObjectMetadata meta = new ObjectMetadata();
		meta.setContentLength(length);
		meta.setContentType(resolveContentType(fileName));

		String key = null;
		// With folder "docs", prefix "img" and no newKey the key is "docs/img_<uuid>"; with newKey
		// "a.png" it is "docs/a.png"; fileName only selects the content type and never enters the
		// key.
		if (StringUtils.isEmpty(newKey)) {
			key = path + prefix + "_" + UUID.randomUUID();
		} else {
			key = path + newKey;
		}

		// A failed put throws UPLOAD_FAILED. The stream is closed in every case, which also closes
		// the one opened by the File overload.
		try {
			this.internalClient.putObject(this.bucket, key, file, meta);
		} catch (Exception e) {
			logger.error("put object to oss failed. bucket:{}, path:{}", this.bucket, key);
			logger.error("exception:", e);
			throw ErrorCodes.UPLOAD_FAILED.exception();
		} finally {
			try {
				file.close();
			} catch (IOException e) {
				logger.error("[tgerror:uploadFile]", e);
				throw ErrorCodes.CLOSE_STREAM_FAILED.exception();
			}
		}

		return key;
	}

	@Override
	public String uploadFile(InputStream file, String folder, String specName, MimeTypeUtil type)
			throws BusinessException {
		// A null fileName means no Content-Disposition header is set.
		return this.uploadFile(null, file, folder, specName, type);
	}

	@Override
	public String uploadFile(String fileName, InputStream file, String folder, String specName, MimeTypeUtil type)
			throws BusinessException {
		String path = folder + pathSeparator;

		int length = this.getStreamLength(file);

		ObjectMetadata meta = new ObjectMetadata();
		meta.setContentLength(length);
		meta.setContentType(type.type());

		if(!StringUtils.isEmpty(fileName)) {
			// The header needs an extension from fileExtension, which accepts only
			// APPLICATION_PDF; any other type throws UNSUPPORTED_FILE_TYPE here, before the put.
			meta.setContentDisposition(attachmentHeader(fileName, type));
		}

		String key = null;
		// Unlike the other stream overload, no prefix is used: folder "docs" and no specName give
		// "docs/<uuid>".
		if (StringUtils.isEmpty(specName)) {
			key = path + UUID.randomUUID();
		} else {
			key = path + specName;
		}

		try {
			this.internalClient.putObject(this.bucket, key, file, meta);
		} catch (Exception e) {
			logger.error("put object to oss failed. bucket:{}, path:{}", this.bucket, key);
			logger.error("exception:", e);
			throw ErrorCodes.UPLOAD_FAILED.exception();
		} finally {
			try {
				file.close();
			} catch (IOException e) {
				logger.error("[tgerror:uploadFile]", e);
				throw ErrorCodes.CLOSE_STREAM_FAILED.exception();
			}
		}

		return key;
	}

	/**
	 * Maps a file name's suffix to a content type, case-insensitively: "a.JPEG" gives
	 * "image/jpeg", while "a.jpg" or "a.txt" log a warning and fall back to "image/png", as do a
	 * null or empty name.
	 */
	protected final String resolveContentType(String fileName) {
		String defaultRealType = "image/png";

		if (StringUtils.isEmpty(fileName)) {
			return defaultRealType;
		}

		// With no dot, lastIndexOf returns -1 and the whole name becomes the suffix, so a bare
		// "gif" maps to "image/gif"; a name ending in "." leaves an empty suffix and gets the
		// default.
		int suffixIndex = fileName.lastIndexOf('.');
		String suffix = fileName.substring(suffixIndex + 1);
		if (StringUtils.isEmpty(suffix)) {
			return defaultRealType;
		}

		if (suffix.equalsIgnoreCase("gif")) {
			return "image/gif";
		}

		if (suffix.equalsIgnoreCase("jpeg")) {
			return "image/jpeg";
		}

		if (suffix.equalsIgnoreCase("pdf")) {
			return "application/pdf";
		}

		logger.warn("can not adapt the file type. suffix:{}", suffix);
		return defaultRealType;
	}

	/**
	 * Returns ".pdf" for APPLICATION_PDF and throws UNSUPPORTED_FILE_TYPE, carrying the type
	 * string, for every other type.
	 */
	private static String fileExtension(MimeTypeUtil fileType) throws BusinessException {
		StringBuffer sb = new StringBuffer();
		sb.append(".");
		if (fileType.equals(MimeTypeUtil.APPLICATION_PDF)) {
			sb.append("pdf");
			return sb.toString();
		}
		throw ErrorCodes.UNSUPPORTED_FILE_TYPE.exceptionWith(fileType.type());
	}

	private InputStream openFileStream(File file) throws BusinessException {
		if (null == file) {
			logger.error("file is null.");
			throw ErrorCodes.FILE_NULL.exception();
		}

		try {
			return new FileInputStream(file);
		} catch (FileNotFoundException e) {
			logger.error("file is not exist. file:{}", file.getPath());
			logger.error("exception:", e);
			throw ErrorCodes.IO_ERROR.exceptionWith(e);
		}
	}

	private int getStreamLength(InputStream file) throws BusinessException {
		if (null == file) {
			logger.error("file is null.");
			throw ErrorCodes.FILE_NULL.exception();
		}

		try {
			// The length is whatever available() reports at this moment; it becomes the object's
			// Content-Length and is checked against the 400 MiB limit before any put.
			int length = file.available();
			if (length > maxFileSize) {
				logger.error("file at limit! file:{}, max:{}", file.available(), maxFileSize);
				file.close();
				throw ErrorCodes.FILE_TOO_LARGE.exception();
			}
			return length;
		} catch (IOException e) {
			logger.error("read file available failed.", e);
			// The stream is closed before the error is rethrown; a failure to close is only
			// logged, so the caller still gets IO_ERROR.
			try {
				file.close();
			} catch (IOException e1) {
				logger.error("close the file stream failed.", e);
			}
			throw ErrorCodes.IO_ERROR.exceptionWith(e);
		}
	}

	@Override
	public String downloadFileURI(String ossPath, TimeDuration linkTimeout) throws BusinessException {
		// Signs with the public client.
		return this.signedDownloadUrl(ossPath, linkTimeout, true);
	}

	public String signedDownloadUrl(String ossPath, TimeDuration linkTimeout, boolean isPublic) throws BusinessException {
		// check the object in the default bucket.
		ObjectPath path = new ObjectPath(this.bucket, ossPath);
		// If the key is not found in the default bucket, or the check itself fails, the key is
		// read as "bucket/key" instead: "/b/x.pdf" is signed as key "x.pdf" in bucket "b".
		if (!exist(ossPath)) {
			path = parseOssPath(ossPath);
		}

		// Rejects paths such as "b/", which parse to bucket "b" with an empty key.
		if (StringUtils.isEmpty(path.key)) {
			logger.error("the key is invalid. key:{}", ossPath);
			throw ErrorCodes.INVALID_OSS_KEY.exception();
		}

		OSSClient client = (isPublic ? this.publicClient : this.internalClient);
		URL signedUrl = client.generatePresignedUrl(path.bucket, path.key, linkTimeout.time());
		return new SecureUrl(signedUrl.toString()).toSecureUrl();
	}

	public final boolean objectExists(ObjectPath path) {
		// An OSSException from the lookup propagates to the caller; exist catches it and maps it
		// to false.
		if (null != this.internalClient.getObjectMetadata(path.bucket, path.key)) {
			return true;
		}
		return false;
	}

	@Override
	public byte[] downloadFileByte(String ossKey) throws BusinessException {
		byte[] content = null;
		ObjectPath path = new ObjectPath(this.bucket, ossKey);

		OSSObject ossObject = null;
		// An OSSException thrown for the default bucket triggers one retry with the bucket taken from the
		// key's first segment; an OSSException from the retry propagates.
		try {
			ossObject = this.internalClient.getObject(path.bucket, path.key);
		} catch (OSSException ex) {
			path = parseOssPath(ossKey);
			ossObject = this.internalClient.getObject(path.bucket, path.key);
		}

		if (ossObject == null) {
			return null;
		}

		ByteArrayOutputStream out = null;
		// A read failure throws IO_ERROR; a null object returns null.
		try {
			// 通过输入流读取文件数据str
			InputStream objectContent = ossObject.getObjectContent();
			// 新建一个输出流
			out = new ByteArrayOutputStream();
			// 新建缓冲区
			byte[] buf = new byte[10 * 1024];

			int bytesRead;
			// 通过循环,读取文件,直到读完为止
			while ((bytesRead = objectContent.read(buf)) != -1) {
				out.write(buf, 0, bytesRead);
			}

			// 关闭输入流
			objectContent.close();
			content = out.toByteArray();
			out.flush();
		} catch (Exception e) {
			logger.error("read object failed.", e);
			throw ErrorCodes.IO_ERROR.exceptionWith(e);
		} finally {
			try {
				// ossObject is non-null here, since the null case returned earlier.
				ossObject.close();
				if (out != null)
					out.close();
			} catch (IOException ex) {
				logger.error("[tgerror:downloadFileByte]", ex);
				throw ErrorCodes.CLOSE_STREAM_FAILED.exception();
			}
		}

		return content;
	}

	@Override
	public String downloadString(String path) throws BusinessException {
		// A null result from the download passes through unchanged; otherwise the bytes are
		// decoded as UTF-8.
		byte[] content = this.downloadFileByte(path);
		if (content == null) {
			return null;
		}
		try {
			return new String(content, charset);
		} catch (UnsupportedEncodingException e) {
			logger.error("unsupport encode.", e);
			throw ErrorCodes.IO_ERROR.exceptionWith(e);
		}
	}

	private ObjectPath parseOssPath(String ossKey) throws BusinessException {
		String newKey = ossKey;
		// One leading "/" is dropped, and the text up to the next "/" becomes the bucket:
		// "/b/x/y.pdf" gives bucket "b" and key "x/y.pdf".
		if (ossKey.startsWith(pathSeparator)) {
			newKey = ossKey.substring(1);
		}

		int index = newKey.indexOf(pathSeparator);
		// Covers a key with no "/" (index -1) and one whose first segment is empty, such as "//x"
		// (index 0).
		if (index <= 0) {
			logger.error("invalid oss key. key:{}", ossKey);
			throw ErrorCodes.INVALID_OSS_KEY.exception();
		}

		String bucket = newKey.substring(0, index);
		String key = newKey.substring(index + 1);
		return new ObjectPath(bucket, key);
	}

	private String resolveEndpoint(boolean internal) {
		if (internal) {
			return internalEndpoint;
		}

		return publicEndpoint;
	}

	/**
	 * Pairs a bucket with an object key; the outer class reads its private fields directly.
	 */
	class ObjectPath {
		private String bucket;
		private String key;

		public ObjectPath(String bucket, String path) {
			this.bucket = bucket;
			this.key = path;
		}
	}

	@Override
	public String uploadBytes(byte[] bytes, String folder, String prefix, String key) throws BusinessException {
		if (null == bytes) {
			throw ErrorCodes.FILE_NULL.exception();
		}

		// The same 400 MiB limit as the stream uploads, checked on the array length before any
		// network call.
		if (bytes.length > maxFileSize) {
			throw ErrorCodes.FILE_TOO_LARGE.exception();
		}
		InputStream is = new ByteArrayInputStream(bytes);

		// Each call first writes a zero-length "folder/" object; if that put fails, the client's
		// exception propagates unwrapped and the data upload is never tried.
		String folderstr = this.createFolder(folder);

		ObjectMetadata meta = new ObjectMetadata();
		// No content type or content length is set for byte uploads, unlike the stream uploads.
		meta.setContentType(null);

		String osskey = null;
		if (StringUtils.isEmpty(key)) {
			// Through uploadStream with no key, folder "docs" yields "docs/global_<uuid>".
			osskey = folderstr + prefix + "_" + UUID.randomUUID();
		} else {
			osskey = folderstr + key;
		}

		// As in the stream uploads, a failed put throws UPLOAD_FAILED.
		try {
			this.internalClient.putObject(this.bucket, osskey, is, meta);
		} catch (Exception e) {
			logger.error("put object to oss failed. bucket:{}, path:{}", this.bucket, osskey);
			logger.error("exception:", e);
			throw ErrorCodes.UPLOAD_FAILED.exception();
		} finally {
			try {
				is.close();
			} catch (IOException e) {
				logger.error("[tgerror:uploadFile]", e);
				throw ErrorCodes.CLOSE_STREAM_FAILED.exception();
			}
		}

		return osskey;
	}

	private String createFolder(String folder) throws BusinessException {
		// Folder "docs" becomes the empty object "docs/", and that name is returned as the key
		// prefix.
		String objectName = folder + pathSeparator;
		// 创建文件空间
		ObjectMetadata objectMeta = new ObjectMetadata();
		ByteArrayInputStream in = new ByteArrayInputStream(new byte[0]);
		objectMeta.setContentLength(0L);
		try {
			this.internalClient.putObject(this.bucket, objectName, in, objectMeta);
		} finally {
			try {
				in.close();
			} catch (IOException e) {
				logger.error("[tgerror:createFolder]", e);
				throw ErrorCodes.CLOSE_STREAM_FAILED.exception();
			}
		}

		return objectName;
	}

	@Override
	public String uploadStream(String xml, String folder, String key) throws BusinessException {
		byte[] stream = null;
		try {
			// The string is encoded as UTF-8 and uploaded through uploadBytes with the "global"
			// prefix.
			stream = xml.getBytes(charset);
		} catch (UnsupportedEncodingException e) {
			logger.error("unsupport encode.", e);
			throw ErrorCodes.IO_ERROR.exceptionWith(e);
		}
		return this.uploadBytes(stream, folder, defaultPrefix, key);
	}

	@Override
	public boolean exist(String ossKey) {
		try {
			ObjectPath path = new ObjectPath(this.bucket, ossKey);
			return objectExists(path);
		} catch (OSSException ex) {
			// A missing key returns false without logging; any other OSS error is logged and also
			// returns false, which makes signedDownloadUrl fall back to parsing the bucket from
			// the key.
			if (ex.getErrorCode().equalsIgnoreCase("NoSuchKey")) {
				return false;
			}

			logger.error("get object meta data for check file exist failed. bucket:{}, key:{}", this.bucket,
					ossKey);
			logger.error("exception:", ex);
			return false;
		}
	}

	/**
	 * For name "my file" and type PDF the result is: attachment; filename="my%20file.pdf";
	 * filename*=utf-8''my%20file.pdf, with the same encoded name in both parts.
	 */
	private static String attachmentHeader(String fileName, MimeTypeUtil contentType) throws BusinessException {
		StringBuffer sf = new StringBuffer();
		sf.append(fileName).append(fileExtension(contentType));
		fileName = urlEncode(sf.toString());

		sf = new StringBuffer();
		sf.append("attachment; ")//
				.append("filename=\"").append(fileName).append("\"; ")//
				.append("filename*=").append(charset).append("''").append(fileName);
		return sf.toString();
	}

	private static String urlEncode(String value) throws BusinessException {
		try {
			// URLEncoder writes spaces as "+", so they are rewritten to "%20" for use in the
			// header.
			return URLEncoder.encode(value, "UTF-8").replaceAll("\\+", "%20");
		} catch (UnsupportedEncodingException e) {
			logger.error("url encode error.");
			logger.error("exception :", e);
			throw ErrorCodes.IO_ERROR.exception();
		}
	}
}
