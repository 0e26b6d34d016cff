package au.com.dorrodor.Common.FileSystem;

import au.com.dorrodor.Common.Application.ApplicationException;
import au.com.dorrodor.Common.Files.FileUtilities;
import au.com.dorrodor.Common.JSON.JsonUtilities;
import au.com.dorrodor.Common.Java.Util;
import au.com.dorrodor.Common.Logging.Util_Logger;
import au.com.dorrodor.Common.Web.WebClient;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;
import java.util.stream.Collectors;

import javax.net.ssl.HttpsURLConnection;

import org.jose4j.jws.AlgorithmIdentifiers;
import org.jose4j.jws.JsonWebSignature;
import org.jose4j.jwt.JwtClaims;
import org.jose4j.jwt.NumericDate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class fsConnectionGoogle extends fsConnectionBase
{
private static Logger logger=LoggerFactory.getLogger(fsConnectionGoogle.class);
	// Constants
	// This is the upper limit applied to the requested lifetime (in minutes) of the oAuth token
	// Note that if this item is made smaller than OAUTH_TOKEN_RENEW_BEFORE_EXPIRY_MINS below, that the token will
	// be renewed each time the method is called
	private static int OAUTH_TOKEN_MINIMUM_LIFE_MINS=10;
	
	// This is the number of minutes before the expiry of the oAuth token at which validateOAuthToken will renew it,
	// which allows for processing time to avoid problems with token usage when the token is very close to expiry
	private static int OAUTH_TOKEN_RENEW_BEFORE_EXPIRY_MINS=5;


	// Fields
	private String itsDataSourceId;
	private String itsServiceAccountKeyFile;	// The file containing the Google service account key
	private String itsServiceAccountKeyContents;	// The contents of the Google service account key (alternative to file)
	private String itsBaseURL;
	private String itsCurrentDir;
	private boolean itsGetFileModifiedTime;
	private int itsOAuthTokenExpiryMins;
	private GoogleOauthToken itsOAuthToken;
	private int itsErrorsBeforeTokenRefresh;
	
	private WebClient itsWebClient;
	
	
	/**
	 * Constructor function for the Google connection handler
     * 
	 * @param theDataSourceId
	 * @param theServiceAccountKeyFile
	 * @param theServiceAccountKeyContents
	 * @param theBaseURL
	 * @param theProxy
	 * @param theTimeoutConnectionSecs
	 * @param theTimeoutTransferSecs
	 * @param getFileModifiedTime - flag to user to capture date file was modified (ie, the issue time)
	 * @param theOAuthTokenExpiryMins - number of minutes through which to request the oAuth token to be valid
	 * @param theErrorsForOAuthTokenRefresh - number of errors through which to force a new oAuth token to be created
	 */
	public fsConnectionGoogle(String theDataSourceId, 
							  String theServiceAccountKeyFile,
							  String theServiceAccountKeyContents,
							  String theBaseURL,
							  Proxy theProxy,
							  int theTimeoutConnectionSecs,
							  int theTimeoutTransferSecs,
							  boolean getFileModifiedTime,
							  int theOAuthTokenExpiryMins,
							  int theErrorsForOAuthTokenRefresh)
	{
		super(theDataSourceId);
		
		itsDataSourceId=theDataSourceId;
		itsServiceAccountKeyFile=theServiceAccountKeyFile;
		itsServiceAccountKeyContents=theServiceAccountKeyContents;
		itsBaseURL=theBaseURL;
		itsGetFileModifiedTime=getFileModifiedTime;
		// Limit expiry in minutes to OAUTH_TOKEN_MINIMUM_LIFE_MINS
		itsOAuthTokenExpiryMins=Math.min(theOAuthTokenExpiryMins, OAUTH_TOKEN_MINIMUM_LIFE_MINS);
		itsErrorsBeforeTokenRefresh=theErrorsForOAuthTokenRefresh;
		itsWebClient=new WebClient(theProxy,theTimeoutConnectionSecs,theTimeoutTransferSecs);
	}

	@Override
	public String getDataSourceId()
	{
		return itsDataSourceId;
	}
	
	@Override
	public boolean supportsFileTimestamps()
	{
		return true;
	}

	@Override
	public boolean supportsFileMasks()
	{
		return true;
	}

	@Override
	public boolean logOperations()
	{
		return true;
	}
	

	@Override
	public fsFileInfo resolveFilenameSpec(String theFilename) throws Exception
	{
		fsFileInfo answer=new fsFileInfo();
		
		// The filename should contain ContainerName (aka Bucket Name) then "/"
		int x=theFilename.lastIndexOf("/");
		if(x<0)
		{
			throw new Exception("Missing container specification (/) in filename ["+theFilename+"]");
		}
		answer.setDirectory(theFilename.substring(0,x));
		answer.setFilename(theFilename.substring(x+1));
		
		return answer;
	}


	@Override
	public void makeDir(String theDirectory) throws Exception
	{
		throw new Exception("Google connection does not support a directory create operation");	
	}
	
	@Override
	public void changeDir(String theDirectory) throws Exception
	{
		itsCurrentDir=theDirectory;
	}
	
	
	private void validateOAuthToken() throws ApplicationException
	{
		String scope="https://www.googleapis.com/auth/cloud-platform";
		String tokenUri="https://www.googleapis.com/oauth2/v4/token";
		HttpsURLConnection con=null;
	
		try
		{
			boolean bRenew=false;

			if(itsOAuthToken==null)
			{
				bRenew=true;
			}
			
			// Generate a new token if an error has occurred contacting the service
			else if(itsOAuthToken.error_count>0)
			{
				bRenew=true;
			}
			
			else
			{
				Date dNow=new Date();
				Date dRenew=Util.dateOffset(dNow,OAUTH_TOKEN_RENEW_BEFORE_EXPIRY_MINS, Calendar.MINUTE);
				if(dRenew.after(itsOAuthToken.expiryDate))
				{
					bRenew=true;
				}
			}
			
			if(bRenew)
			{
				itsOAuthToken=null;
				String sSAK=itsServiceAccountKeyContents;
				if(Util.isBlank(sSAK))
				{
					if(Util.isBlank(itsServiceAccountKeyFile))
					{
						throw new Exception(
								"Missing Google service account key file parameter for access to Google Storage");
					}
					
					Path p=Paths.get(itsServiceAccountKeyFile);
					if(!Files.exists(p))
					{
						throw new Exception(
								"Unable to find Google service account key file "+itsServiceAccountKeyFile);
					}
					sSAK=new String(Files.readAllBytes(p));
				}
				
				if(Util.isBlank(sSAK))
				{
					throw new Exception("Unable to find Google service account key contents");
				}
		
				GoogleServiceAccountKeyParameters gk=
					JsonUtilities.fromJson(sSAK, GoogleServiceAccountKeyParameters.class);
				
				GoogleOauthToken gt=new GoogleOauthToken();
				Date dNow=new Date();
				gt.expiryDate=Util.dateOffset(dNow,itsOAuthTokenExpiryMins, Calendar.MINUTE);
				
				// Load the key from the PEM text in the service account key
				StringBuilder sb=new StringBuilder();
				BufferedReader br=new BufferedReader(new StringReader(gk.private_key));
				String sLine=null;
				while((sLine=br.readLine())!=null)
				{
					// Skip lines starting with dash "-----Begin Cert-----", etc
					if(sLine.startsWith("-"))
					{
						continue;
					}
					sb.append(sLine);
				}
				// Decode the base64 key contents
				byte[] keyBytes=Base64.getDecoder().decode(sb.toString());
				PKCS8EncodedKeySpec kspec=new PKCS8EncodedKeySpec(keyBytes);
				PrivateKey privateKey=KeyFactory.getInstance("RSA").generatePrivate(kspec);
		
				// Prepare JWT with claims set
				JwtClaims claims=new JwtClaims();
				claims.setSubject(gk.client_email);
				claims.setIssuer(gk.client_email);
				claims.setIssuedAt(NumericDate.fromMilliseconds(dNow.getTime()));
				claims.setExpirationTime(NumericDate.fromMilliseconds(gt.expiryDate.getTime()));
				claims.setClaim("scope", scope);
				claims.setAudience(tokenUri);
				
				JsonWebSignature jws=new JsonWebSignature();
				jws.setPayload(claims.toJson());
				jws.setKey(privateKey);
				jws.setAlgorithmHeaderValue(AlgorithmIdentifiers.RSA_USING_SHA256);
				jws.setHeader("typ", "JWT");
				jws.setHeader("kid", gk.private_key_id);
				jws.sign();
							
				byte[] barrFormData=(
						"grant_type=urn:ietf:params:oauth:grant-type:jwt-bearer&assertion="+
						jws.getCompactSerialization()).getBytes();
																		
				// set up HTTP post
				GoogleRequestParameters rp=new GoogleRequestParameters();
				rp.method="POST";
				rp.content_type="application/x-www-form-urlencoded";
				rp.content_length=Integer.toString(barrFormData.length);
				
				con=getHttpURLConnection(tokenUri,rp,false);
				OutputStream os=con.getOutputStream();
				os.write(barrFormData);
											
				// let's make the HTTP request
				con.connect();
										
				// Check the response
				if(con.getResponseCode()!=HttpURLConnection.HTTP_OK)
				{
					BufferedReader obr=new BufferedReader(new InputStreamReader(con.getErrorStream()));
					String sError = obr.lines().collect(Collectors.joining("\n"));
					throw new Exception(
							"Detected error in Google oAuth token request, return code = "+con.getResponseCode()+
							", Message="+sError);
				}
				if(!con.getContentType().toLowerCase().startsWith("application/json"))
				{
					throw new Exception("Unexpected content type "+con.getContentType()+
								        " from Google oAuth token request");
				}
				try(InputStreamReader isr=new InputStreamReader(con.getInputStream());
					BufferedReader br2=new BufferedReader(isr))
				{
					String sResponse = br2.lines().collect(Collectors.joining("\n"));				
					GoogleAuthResponse grp=JsonUtilities.fromJson(sResponse, GoogleAuthResponse.class);
					gt.access_token=grp.access_token;
					gt.token_type=grp.token_type;
				}
				catch(Exception e)
				{
					throw new Exception("Error parsing Google oAuth token request response: "+e.getMessage());
				}
					
				itsOAuthToken=gt;
			}
		}
		
		catch(Exception e)
		{
			if(con!=null)
			{
				con.disconnect();
				con=null;
			}
			Util_Logger.error(logger,"Error generating oAuth token: "+e.getMessage(),e);
		}
	}

	private HttpsURLConnection getHttpURLConnection(String theURL, GoogleRequestParameters theRP, boolean bUseToken)
	{
		HttpsURLConnection con=null;
		try
		{
			if(bUseToken)
			{
				validateOAuthToken();
			}
			
			if(bUseToken && itsOAuthToken==null)
			{
				throw new Exception("Unable to generate request due to missing OAuth token");
			}
			
			URL url=new URL(theURL);
			con=(HttpsURLConnection)itsWebClient.getHttpURLConnection(theRP.method,url,null);
	
			// Set the request properties
			if(!Util.isBlank(theRP.content_type))
			{
				con.setRequestProperty("Content-Type",theRP.content_type);
			}
			if(!Util.isBlank(theRP.content_length))
			{
				con.setRequestProperty("Content-Length",theRP.content_length);
			}
			if(bUseToken)
			{
				con.setRequestProperty("Authorization",itsOAuthToken.token_type+" "+itsOAuthToken.access_token);
			}
			
			// Add any custom headers
			for(Entry<String,String>hdr:theRP.headers.entrySet())
			{
				con.setRequestProperty(hdr.getKey(),hdr.getValue());
			}
		}	
		
		catch(Exception e)
		{
			if(con!=null)
			{
				con.disconnect();
			}
			con=null;
			Util_Logger.errorNoRaise(logger,"Error connecting to HTTP URL "+theURL+": "+e.getMessage());
		}
		
		return con;
	}

	private HttpsURLConnection getHttpURLConnection(String theURL, GoogleRequestParameters theRP)
	{
		return getHttpURLConnection(theURL,theRP,true);
	}

	
	private Date getFileModifiedDate(String theDirectory,String theFilename) throws Exception
	{
		// Not implemented, since no need for this function
		throw new Exception("Google connection does not support a get modified date operation");
	}
	
	@Override
	@SuppressFBWarnings(value="NP_UNWRITTEN_PUBLIC_OR_PROTECTED_FIELD",justification="Objects populated by JSON serialisation")
	public Map<String,fsFileInfo> listFiles(String theDirectory,fsConnectionFileFilterInt theFilter,String theFeed) 
		throws Exception
	{
		Map<String,fsFileInfo>answer=new HashMap<>();
		HttpsURLConnection con=null;

		try
		{
			GoogleRequestParameters rp=new GoogleRequestParameters();
			rp.method="GET";
			rp.parameters.put("projection", "noacl");
			rp.parameters.put("delimiter", "/");
							
			// Each page is requested in turn while the listing returns a nextPageToken
			String token=null;
			do
			{
				if(token!=null)
				{
					rp.parameters.put("pageToken",token);
				}
				// Inspect the bucket - URL is something like
				// https://www.googleapis.com/storage/v1/b/<bucket>/o?prefix=<folder>/
				String s=getURL(theDirectory,null,rp);
				Util_Logger.debug(logger,"Polling directory: "+s);
							
				con=getHttpURLConnection(s,rp);
	
				con.connect();
	
				// Check the response
				if(con.getResponseCode()!=HttpURLConnection.HTTP_OK)
				{
					BufferedReader obr=new BufferedReader(new InputStreamReader(con.getErrorStream()));
					String sError = obr.lines().collect(Collectors.joining("\n"));
					throw new Exception(
							"Detected error in Google List Blob operation, return code = "+
							con.getResponseCode()+
							", Message="+sError);
				}
				if(!con.getContentType().toLowerCase().startsWith("application/json"))
				{
					throw new Exception("Invalid response type "+con.getContentType()+" detected in listFiles");
				}
			
				// The inputstream should contain a Json object with a "prefixes" array (the directories under the
				// specified prefix) and an "items" array of blobs (each with name, updated and size)
							
				try(InputStreamReader isr=new InputStreamReader(con.getInputStream()); 
					BufferedReader br=new BufferedReader(isr))
				{
					String s2=br.lines().collect(Collectors.joining("\n"));
					GoogleDirectoryWrapper dl=JsonUtilities.fromJson(s2, GoogleDirectoryWrapper.class);
				
					// Check the objects
					if(dl.items!=null)
					{
						for(GoogleBlob blob:dl.items)
						{
							// Only add actual files
							// (skip directories which sometimes appear in the file listing as objects with
							// names that end with /
							if(blob.name.endsWith("/"))
							{
								continue;
							}
						
							String sFilename=blob.name;
							// Extract the filename
							if(blob.name.lastIndexOf("/")>0)
							{
								sFilename=blob.name.substring(blob.name.lastIndexOf("/")+1);
							}
							fsFileInfo dh=new fsFileInfo();
							dh.setFilename(sFilename);
							dh.setDirectory(theDirectory);
							dh.setModifiedDate(blob.updated,true);
							dh.setSize(blob.size);
							dh.setFileType(fsFileTypeEnum.FILE);
							if(theFilter==null)
							{
								answer.put(dh.getFilename(),dh);
							}
							else if(theFilter.accept(dh))
							{
								answer.put(dh.getFilename(),dh);
							}
						}
					}
				
					if(dl.prefixes!=null)
					{
						// And check the "prefixes" - ie, top level directories
						for(String p:dl.prefixes)
						{
							fsFileInfo dh=new fsFileInfo();
							if(p.endsWith("/"))
							{
								p=p.substring(0,p.length()-1);
							}
							if(p.lastIndexOf("/")>0)
							{
								p=p.substring(p.lastIndexOf("/")+1);
							}
							dh.setFilename(p);
							dh.setDirectory(theDirectory);
							dh.setFileType(fsFileTypeEnum.DIRECTORY);
							if(theFilter==null)
							{
								answer.put(dh.getFilename(),dh);
							}
							else if(theFilter.accept(dh))
							{
								answer.put(dh.getFilename(),dh);
							}
						}
					}
					Util_Logger.debug(logger,"Detected "+answer.size()+" files");
					token=JsonUtilities.getJsonMember(s2,"nextPageToken");
				}
			}
			while(token!=null);
		}
		
		catch(Exception e)
		{
			if(con!=null)
			{
				try
				{
					con.disconnect();
				}
				catch(Exception e2)
				{
					// no op
				}
			}
			// To force an oAuth token regeneration
			if(itsOAuthToken!=null)
			{
				itsOAuthToken.error_count++;
			}
			Util_Logger.error(logger,"Error listing directory "+theDirectory+" from web: "+e.getMessage(),e);
		}
		return answer;
	}
	
	private String getObjectName(String theFolder,String theFilename) throws Exception
	{
		StringBuilder sb=new StringBuilder();
		String[] ssCols=Util.getColumns(theFolder,'/');
		StringBuilder sbFolder=new StringBuilder();
		if(ssCols.length>1)
		{
			for(int i=1;i<ssCols.length;i++)
			{
				if(i>1)
				{
					sbFolder.append("/");
				}
				sbFolder.append(ssCols[i]);
			}
			sbFolder.append("/");
		}
		sb.append(sbFolder.toString());
		sb.append(theFilename);
		
		return sb.toString();
	}
	
	private String getURL(String theFolder,String theFilename, GoogleRequestParameters rp) throws Exception
	{
		StringBuilder sb=new StringBuilder(itsBaseURL);
		if(!itsBaseURL.endsWith("/"))
		{
			sb.append("/");
		}
		
		if(rp.method.equalsIgnoreCase("POST"))
		{
			// Insert an upload element into the URL
			sb.append("upload/");
		}

		sb.append("storage/v1/b/");
		String[] ssCols=Util.getColumns(theFolder,'/');
		sb.append(ssCols[0]);
		sb.append("/o");		
		String sPrefix="?";

		if(!Util.isBlank(theFilename))
		{
			// Requesting a specific file - buid a blob name using the attached directory info
			// Cannot encode the whole URL for obvious reason, so just the filename part must be encoded
			sb.append("/");
			sb.append(URLEncoder.encode(getObjectName(theFolder,theFilename),"UTF-8").replace("+","%20"));
		}
		else
		{
			if(ssCols.length>1)
			{
				// Add "prefix" parameter to return only files in the specified folder
				sb.append(sPrefix);
				sPrefix="&";
				sb.append("prefix");
				sb.append("=");
				for(int i=1;i<ssCols.length;i++)
				{
					sb.append(URLEncoder.encode(ssCols[i],"UTF-8").replace("+","%20"));
					sb.append("/");
				}
			}
		}
		
		if(rp.parameters!=null)
		{
			for(Entry<String,String>e:rp.parameters.entrySet())
			{
				sb.append(sPrefix);
				sPrefix="&";
				sb.append(e.getKey());
				sb.append("=");
				sb.append(URLEncoder.encode(e.getValue(),"UTF-8"));
			}
		}
		
		Util_Logger.debug(logger,"Constructed Google URL: "+sb.toString());
		return sb.toString();
	}

	@Override
	public fsFileInfo getFile(fsFileInfo theSource, String theLocalPath) throws Exception
	{
		fsFileInfo answer=null;

		HttpsURLConnection con=null;
		File ft=null;
		
		try
		{
			GoogleRequestParameters rp=new GoogleRequestParameters();
			rp.method="GET";
			// Request the content
			rp.parameters.put("alt", "media");
							
			// Fetch the blob - URL is something like
			//		"https://www.googleapis.com/storage/v1/b/<bucket>/o/<object>?alt=media"
			String s=getURL(theSource.getDirectory(),theSource.getFilename(),rp);
			Util_Logger.debug(logger,"Downloading blob: "+s);
							
			con=getHttpURLConnection(s,rp);
	
			con.connect();
	
			// Check the response
			if(con.getResponseCode()!=HttpURLConnection.HTTP_OK)
			{
				BufferedReader obr=new BufferedReader(new InputStreamReader(con.getErrorStream()));
				String sError = obr.lines().collect(Collectors.joining("\n"));
				throw new Exception(
						"Detected error in Google Get Blob operation, return code = "+
						con.getResponseCode()+
						", Message="+sError);
			}
			
			// Just stream it direct to disk as it happens
			try(InputStream is=con.getInputStream())
			{
				ft=new File(theLocalPath+"/"+theSource.getFilename());
				Path p=ft.toPath();
				Files.copy(is, p, StandardCopyOption.REPLACE_EXISTING);
				if(theSource.getModifiedDate()!=null)
				{
					if(!ft.setLastModified(theSource.getModifiedDate().getTime()))
					{
						Util_Logger.warning(logger,"Unable to set modified time on file ["+ft.getName()+"]");
					}
				}
			}
	
			answer=new fsFileInfo(theSource);
			answer.setDirectory(theLocalPath);
		}
	
		catch(Exception e)
		{
			if(con!=null)
			{
				try
				{
					con.disconnect();
				}
				catch(Exception e2)
				{
					// no op
				}
			}
			try
			{
				FileUtilities.deleteFile(ft);
			}
			catch(Exception e2)
			{
				// no op
			}
			// To force an oAuth token regeneration
			if(itsOAuthToken!=null)
			{
				itsOAuthToken.error_count++;
			}
			Util_Logger.error(logger,
					"Error transferring file "+theSource.getFilename()+" from Google blob: "+e.getMessage(),e);
		}
		return answer;
	}
	
	
	@Override
	public void writeData(String theDirectory,String theFilename,byte[]theFileData,Date theModifiedDateTime,
						  fsFileLockInt theLockToken) 
			throws Exception
	{
		HttpsURLConnection con=null;
		try
		{
			if(theFileData==null)
			{
				Util_Logger.info(logger,"No data to write for "+theFilename+", skipping writeData operation");
				return;
			}
			
			String[] ssCols=Util.getColumns(theDirectory,'/');
			String sBucket=ssCols[0];
	
			GoogleRequestParameters rp=new GoogleRequestParameters();
			rp.method="POST";
			rp.content_length=Integer.toString(theFileData.length);
			rp.parameters.put("name",getObjectName(theDirectory,theFilename));
			rp.parameters.put("uploadType","media");
			
			// https://www.googleapis.com/upload/storage/v1/b/myBucket/o?uploadType=media&name=myObject
			String s=getURL(sBucket,null,rp);
			Util_Logger.debug(logger,"Putting blob: "+s);
							
			con=getHttpURLConnection(s,rp);
			
	        byte[] buff=theFileData;
	        OutputStream out=con.getOutputStream();
	        out.write(buff);
					
			con.connect();
	
			// Check the response
			if(con.getResponseCode()!=HttpURLConnection.HTTP_OK)
			{
				BufferedReader obr=new BufferedReader(new InputStreamReader(con.getErrorStream()));
				String sError = obr.lines().collect(Collectors.joining("\n"));
				throw new Exception(
						"Detected error in Google Write Blob operation, return code = "+
						con.getResponseCode()+
						", Message="+sError);
			}
		}
	
		catch(Exception e)
		{
			try
			{
				if(con!=null)
				{
					con.disconnect();
				}
				// To force an oAuth token regeneration
				itsOAuthToken=null;
			}
			catch(Exception e2)
			{
				// no op
			}
			// To force an oAuth token regeneration
			if(itsOAuthToken!=null)
			{
				itsOAuthToken.error_count++;
			}
			Util_Logger.error(logger,"Error writing file "+theFilename+" to Google blob: "+e.getMessage(),e);
		}
	}

	@Override
	public void deleteFile(String theDirectory, String theFilename) throws Exception
	{
		HttpsURLConnection con=null;
		
		try
		{
			GoogleRequestParameters rp=new GoogleRequestParameters();
			rp.method="DELETE";

			String s=getURL(theDirectory,theFilename,rp);
			Util_Logger.debug(logger,"Deleting blob: "+s);
			
			con=getHttpURLConnection(s,rp);
	
			con.connect();
	
			// Check the response
			// The delete operation returns an HTTP Status of 204 No Content on success
			if(con.getResponseCode()!=HttpURLConnection.HTTP_NO_CONTENT)
			{
				BufferedReader obr=new BufferedReader(new InputStreamReader(con.getErrorStream()));
				String sError = obr.lines().collect(Collectors.joining("\n"));
				throw new Exception(
						"Detected error in Google Delete Blob operation, return code = "+
						con.getResponseCode()+
						", Message="+sError);
			}
		}
	
		catch(Exception e)
		{
			try
			{
				if(con!=null)
				{
					con.disconnect();
				}
			}
			catch(Exception e2)
			{
				// no op
			}
			// To force an oAuth token regeneration
			if(itsOAuthToken!=null)
			{
				itsOAuthToken.error_count++;
			}
			Util_Logger.error(logger,"Error deleting file "+theFilename+" from Google blob: "+e.getMessage(),e);
		}
	}

	@Override
	public void setBandwidthThrottle(int theBytesPerSecond)
	{
		// No implementation - no need for this for Google connection
	}

	@Override
	public void setTransferBufferSize(int theBufferBytes)
	{
		// No implementation
	}

	@Override
	public void disconnect()
	{
		// No implementation - disconnection is performed once the transfer is complete
	}
	
	@Override
	public boolean exists(String theDirectory,String theFilename) throws Exception
	{
		boolean bAnswer=false;
		HttpsURLConnection con=null;
	
		// Basically the code should be similar to getFile, but rather than store the file, just the result of the 
		// connection needs to be checked (200=found, 404=not found)
		try
		{
			GoogleRequestParameters rp=new GoogleRequestParameters();
			rp.method="GET";
			// Request the details
			rp.parameters.put("alt", "json");
							
			// Inspect the blob - URL is something like
			//		"https://www.googleapis.com/storage/v1/b/<bucket>/o/<object>?alt=json"
			String s=getURL(theDirectory,theFilename,rp);
			Util_Logger.debug(logger,"Inspecting blob: "+s);
							
			con=getHttpURLConnection(s,rp);
	
			con.connect();
	
			// Check the response
			if(con.getResponseCode()==HttpURLConnection.HTTP_OK)
			{
				bAnswer=true;
			}
			else if(con.getResponseCode()==HttpURLConnection.HTTP_NOT_FOUND)
			{
				// no op
			}
			else
			{
				throw new Exception(
						"Detected error in Google exists Blob operation, return code = "+
						con.getResponseCode());
			}
		}
	
		catch(Exception e)
		{
			try
			{
				if(con!=null)
				{
					con.disconnect();
				}
			}
			catch(Exception e2)
			{
				// no op
			}
			// To force an oAuth token regeneration
			if(itsOAuthToken!=null)
			{
				itsOAuthToken.error_count++;
			}
			Util_Logger.error(logger,
					"Error checking existance of file "+theFilename+" from Google blob: "+e.getMessage(),e);
		}
		return bAnswer;
	}
	
	@Override
	public boolean exists(fsFileInfo theFile) throws Exception
	{
		return exists(theFile.getDirectory(),theFile.getFilename());
	}

	@Override
	public void renameFile(String theDirectory1,String theFilename1,String theDirectory2,String theFilename2)
						   throws Exception
	{
		throw new Exception("Google connection does not support a file rename operation");
	}

	@Override
	public fsFileLockInt lockFile(fsFileInfo theFile)
	{
		return new fsFileLockNone();
	}
}
