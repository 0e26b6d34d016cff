package au.com.dorrodor.Common.Web;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.File;
import java.util.Map;
import java.util.TreeMap;

/**
 * Generic web request
 *
 */
@SuppressFBWarnings(value = "UUF_UNUSED_PUBLIC_OR_PROTECTED_FIELD", justification = "Prefer to capture the entire request structure for possible future use")
public class WebClientRequest {

	/** HTTP method */
	private String method;
	
	/** Content encoding */
	private String contentEncoding;
	
	/** Content length, if known */
	private Integer contentLength;
	
	/** Content type */
	private String contentType;
	
	/** Resource specified in request */
	private String resource;
	
	/** Url Parameters */
	private Map<String, String> parameters = new TreeMap<String, String>();

	/** Header variables */
	private Map<String, String> headerVariables = new TreeMap<String, String>();
	
	/** Optional file to send */
	private File File;

	/** Used to allow redacting of sensitive information from logs */
	private boolean isSensitive = false;

	/**
	 * Constructor
	 */
	private WebClientRequest() {
	} // WebClientRequest
	
	/**
	 * Constructor helper
	 */
	public static WebClientRequest builder() {
		// The constructor is private, so builder() is the only way to create a request.
		return new WebClientRequest();
	} // builder 
	
	/**
	 * Chaining method to set the resource
	 * 
	 * @param theResource	resource
	 * @return		updated object
	 */
	public WebClientRequest addResource(String theResource) {
		this.resource = theResource;
		return this;
	} // addResource
	
	/**
	 * Chaining method to set the content encoding
	 * 
	 * @param theContentEncoding	Content encoding
	 * @return		updated object
	 */
	public WebClientRequest addContentEncoding(String theContentEncoding) {
		this.contentEncoding = theContentEncoding;
		return this;
	} // addContentEncoding
	
	/**
	 * Chaining method to set the content type
	 * 
	 * @param contentType	Content type
	 * @return		updated object
	 */
	public WebClientRequest addContentType(WebContent.MediaType contentType) {
		// The enum's MIME label is stored; a null enum throws here.
		this.contentType = contentType.label;
		return this;
	} // addContentType

	/**
	 * Chaining method to set the content type
	 * 
	 * @param theContentType	Content type
	 * @return		updated object
	 */
	public WebClientRequest addContentType(String theContentType) {
		this.contentType = theContentType;
		return this;
	} // addContentType
	
	/**
	 * Chaining method to set the content length
	 * 
	 * @param theContentLength	Content length
	 * @return		updated object
	 */
	public WebClientRequest addContentLength(int theContentLength) {
		// The length stays null until set. WebClientAuthAWS adds Content-Length only when it is
		// non-null.
		this.contentLength = theContentLength;
		return this;
	} // addContentLength
	
	/**
	 * Chaining method to add an url parameter
	 * 
	 * @param theType	parameter name
	 * @param theValue	parameter value
	 * 
	 * @return		updated object
	 */
	public WebClientRequest addParameter(String theType, String theValue) {
		// A TreeMap keeps parameters sorted by name, and a repeated name replaces the earlier
		// value.
		this.parameters.put(theType, theValue);
		return this;
	} // addParameter

	/**
	 * Chaining method to add an header variable
	 * 
	 * @param theType		variable name
	 * @param theValue		variable value
	 * 
	 * @return		updated object
	 */
	public WebClientRequest addHeaderParam(String theType, String theValue) {
		// A repeated header name replaces the earlier value, and names are kept sorted.
		this.headerVariables.put(theType, theValue);
		return this;
	} // addHeaderParam

	/**
	 * Add a set of header param to the list of existing variables
	 * 
	 * @param theNameValue		variables
	 * 
	 * @return		updated object
	 */
	public WebClientRequest addHeaderParams(Map<String,String> theNameValue) {
		// A null map is ignored. Entries with existing names overwrite the current values.
		if(theNameValue != null) {
			this.headerVariables.putAll(theNameValue);
		}
		return this;
	} // addHeaderParams

	
	/**
	 * Chaining method to set the file to send
	 * 
	 * @param theFile		file to send
	 * 
	 * @return		updated object
	 */
	public WebClientRequest addFile(File theFile) {
		this.File = theFile;
		return this;
	} // addFile
	
	/**
	 * Chaining method to set the input as sensitive
	 *  
	 * @return		updated object
	 */
	public WebClientRequest addIsSensitive() {
		// The flag can only be switched on, never back off.
		this.isSensitive = true;
		return this;
	} // addIsSensitive
	
	/**
	 * Chaining method to set the HTTP method to GET
	 * 
	 * @return		updated object
	 */
	public WebClientRequest GET() {
		// Each method call overwrites the previous one, so the last call wins. With none, the
		// method stays null.
		this.method = "GET";
		return this;
	} // GET

	/**
	 * Chaining method to set the HTTP method to PUT
	 * 
	 * @return		updated object
	 */
	public WebClientRequest PUT() {
		this.method = "PUT";
		return this;
	} // PUT

	/**
	 * Chaining method to set the HTTP method to POST
	 * 
	 * @return		updated object
	 */
	public WebClientRequest POST() {
		this.method = "POST";
		return this;
	} // POST

	/**
	 * Chaining method to set the HTTP method to DELETE
	 * 
	 * @return		updated object
	 */
	public WebClientRequest DELETE() {
		this.method = "DELETE";
		return this;
	} // DELETE

	/**
	 * Chaining method to set the HTTP method to HEAD
	 * 
	 * @return		updated object
	 */
	public WebClientRequest HEAD() {
		this.method = "HEAD";
		return this;
	} // HEAD

	/**
	 * @return the method
	 */
	public String getMethod() {
		return method;
	}

	/**
	 * @return the contentEncoding
	 */
	public String getContentEncoding() {
		return contentEncoding;
	}

	/**
	 * @return the contentLength
	 */
	public Integer getContentLength() {
		return contentLength;
	}

	/**
	 * @return the contentType
	 */
	public String getContentType() {
		return contentType;
	}

	/**
	 * @return the resource
	 */
	public String getResource() {
		return resource;
	}

	/**
	 * @return the parameters
	 */
	public Map<String, String> getParameters() {
		// The live map is returned, so caller changes alter this request.
		return parameters;
	}

	/**
	 * @return the headers
	 */
	public Map<String, String> getHeaderVariables() {
		// The live map is returned, so caller changes alter this request.
		return headerVariables;
	}

	/**
	 * @return the file
	 */
	public File getFile() {
		return File;
	}

	/**
	 * @return the isSensitive
	 */
	public boolean getIsSensitive() {
		return isSensitive;
	}
} // WebClientRequest
