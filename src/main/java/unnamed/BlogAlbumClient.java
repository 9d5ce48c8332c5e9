/*
 * Talks to a remote blog photo service with form-encoded HTTP posts, and keeps a file-based cache
 * of album lists and photo-set contents on the device. login stores the session id and the login
 * time in session through SessionStore. Each remote call first checks that this time is under a
 * day old, and otherwise logs in again with the stored credentials. It then sets the BLOG_*
 * headers and parses the reply, either as a pipe-separated STATUS line or as XML through a SAX
 * handler. getAlbums and getPhotoSet read from the cache unless direct is set or no cached key
 * matches the start/end range. Fetched results are written as numbered chunk files of up to ten
 * records each, and their base keys are recorded in a CONFIG file.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import com.sonyericsson.sohualbum.Utils;

public final class BlogAlbumClient {

  /**
   * Created lazily by whichever remote method runs first. Its headers map is reused, so headers
   * set by one call are still present on the next.
   */
  private AsyncHttpLoader httpClient = null;  
  /**
   * Kept from login so that an automatic re-login in the other methods can send the same "s" value
   * again.
   */
  private String signKey;

  /**
   * Recomputed from session.timestamp by updateLoginState before every remote call, so it reflects
   * the saved login time rather than the last request's outcome.
   */
  private boolean loggedIn = false;
  
  /**
   * Text from the last FAIL status, or a handler message. Calls that parse a reply reset it to
   * empty first.
   */
  public String lastMessage;
  /**
   * Persisted through SessionStore. It supplies the user id, password, pixel, session id and login
   * time used to build headers and to re-login.
   */
  public SessionInfo session = new SessionInfo();
  
  /**
   * Sent as the BLOG_MID header on every request.
   */
  private String blogMid;

  private static boolean configLoaded = false;
  /**
   * Base paths of cached album-list chunk sets. This list and photoSetKeys are persisted together
   * in CONFIG by saveConfig.
   */
  private Vector albumKeys = new Vector();
  /**
   * Base paths of cached photo-set chunk sets, in insertion order; savePhotoSet drops entries from
   * the front.
   */
  private Vector photoSetKeys = new Vector();
  
  /**
   * Static, so it is shared by all instances. getAlbums sets it and findPhotoSetByName reads it,
   * so that call depends on an earlier getAlbums.
   */
  private static String albumPath = "";
  /**
   * Static. getPhotoSet sets it to the cache key of the requested photo set and range.
   */
  private static String photoSetPath = "";
  
  public BlogAlbumClient(String userId) {
	  // The stored session is restored before updateLoginState, so a login saved less than a day
	  // ago is reused without contacting the server.
	  SessionStore.load(session) ;
	  updateLoginState();
	  blogMid = Utils.getPlatformName();
  }
  
  /**
   * The limit is 86,400,000 ms (24 hours) minus 30,000 ms. abs() means a timestamp in the future,
   * for example after the clock was set back, is judged the same way. After logout the timestamp
   * is 0, so the difference is huge and loggedIn becomes false.
   */
  private void updateLoginState(){
	  if ( Math.abs(System.currentTimeMillis()-session.timestamp) > 86400000-30000){
		  loggedIn = false;
	  }else{
		  loggedIn = true;
	  }
  }
  
  public final int logout() {
	  // Zeroing the timestamp makes the next remote call log in again. The stored user id and
	  // password are kept for that re-login.
	  session.timestamp = 0;
	  SessionStore.save(session);
	  
	  updateLoginState();
	  
	  return 1;
  }

  /**
   * Opens a user session. Changes its state according to the response.
   * @param userId the user name
   * @param password user's password in plain text
   * @param key the value sent as the "s" parameter
   * @param pixel the value sent in the BLOG_PIXEL header
   * @return 1, if the session has been opened;
   * -1 if the server reported a failure (see lastMessage);
   * 0 otherwise
   */
  public final int login(String userId, String password, String key, String pixel) {
    if (httpClient == null) {
      httpClient = new AsyncHttpLoader("http://api.blog.sohu.com/wap/login/");
    }
    // Stored before the request so that later automatic re-logins reuse the same key and pixel
    // even if this attempt fails.
    signKey = key;
    session.pixel = pixel;  
    
    HttpRequest request = new HttpRequest();
    request.type = 1;
    // User id and password are URL-encoded; key is appended as given.
    request.content = new StringBuffer().append("u=").append(AsyncHttpLoader.urlEncode(userId)).append("&p=").append(AsyncHttpLoader.urlEncode(password)).append("&s=").append(key).toString();
    request.contentType = "application/x-www-form-urlencoded";
    blogMid = Utils.getPlatformName();
    httpClient.headers.put("BLOG_MID", blogMid);
    httpClient.headers.put("BLOG_PIXEL", pixel);
    
    // Cleared before sending, so any failure path below leaves the session counted as expired.
    session.timestamp = 0;
    
    byte[] response = httpClient.fetchRequest("http://api.blog.sohu.com/wap/login/", request);
    loggedIn = false;
    
    if (response == null || response.length == 0) return 0;

    try {
      String body;
      int pos;
      String name;

      this.lastMessage = "";

      try {
        body = new String(response, "UTF-8");
      }
      catch (Exception e) {
        return 0;
      }
        
      // pos <= 0 rejects both a missing separator and an empty first field.
      if ((pos = body.indexOf("|")) <= 0) return 0;        
      if (!(name = body.substring(0, pos)).equals("STATUS")) return 0;
        
      if ((body = body.substring(pos + 1)) == null || body.length() == 0) return 0;
         
      if ((pos = body.indexOf("|")) <= 0) return 0;              
      // Trace for "STATUS|OK|x|abc|": the first split leaves "OK|x|abc|", the name is OK, the next
      // steps leave "x|abc|" and then "abc|", and the trailing pipe is stripped, so sessionId
      // becomes "abc". The field between OK and the session id is skipped.
      if ((name = body.substring(0, pos)).equals("OK")) {         
          session.userId = userId;
          session.userName = userId;
          body = body.substring(pos + 1).trim();
          pos = body.indexOf("|");
          body = body.substring(pos + 1).trim();
          if(body.endsWith("|"))
          {
        	  //由于可能存在多余的|
        	  body=body.substring(0,body.length()-1);
          }
          session.sessionId = body;
          // The login time is stamped only on success; updateLoginState measures the 24-hour
          // window from this value.
          session.timestamp = System.currentTimeMillis(); 
          session.password = password;
          loggedIn = true;
          // Saved immediately, so a new instance created later restores this session through the
          // constructor.
          SessionStore.save(session);
          return 1;
      }
      else if (name.equals("FAIL")) {
        // For "STATUS|FAIL|bad password" lastMessage becomes "bad password" and -1 is returned. An
        // empty message gives 0 instead.
        if ((body = body.substring(pos + 1)) == null || body.length() == 0) return 0;
        
        this.lastMessage = body.trim();
        return -1;
      }
        
      return 0;
    }
    catch (Exception e) {
      return 0;
    }
  }
  
  /**
   * Returns 1 when the XML album list was parsed into albums, -1 on a FAIL status, -2 when XML
   * parsing throws, 0 for empty or malformed replies. If re-login fails, login's own result (0 or
   * -1) is passed through.
   */
  private int fetchPhotoSets(int start, int end, AlbumList albums) {
	    if (this.httpClient == null) {
	        this.httpClient = new AsyncHttpLoader("http://api.blog.sohu.com/wap/login/");
	      }

	      int status;
	      
	      updateLoginState();
	      
	      if (!this.loggedIn) {
	        status = login(this.session.userId, this.session.password, this.signKey, session.pixel);
	        if (status != 1) return status;
	      }

	      HttpRequest request = new HttpRequest();
	      request.type = 1;
	      request.content = new StringBuffer().append("u=").append(this.session.userId).append("&start=").append(start).append("&end=").append(end).append("&m=listphotoset").toString();
	      request.contentType = "application/x-www-form-urlencoded";

	      // All four headers are set again on each call because the loader's map is shared with
	      // login and the other requests.
	      this.httpClient.headers.put("BLOG_MID", this.blogMid);
	      this.httpClient.headers.put("BLOG_PIXEL", this.session.pixel);
	      this.httpClient.headers.put("BLOG_USERID", this.session.userId);
	      this.httpClient.headers.put("BLOG_SESSION", this.session.sessionId);

	      this.httpClient.fetchRequest("http://api.blog.sohu.com/wap/photo/", request);
	      
	      byte[] response = this.httpClient.fetchRequest("http://api.blog.sohu.com/wap/photo/", request);

	      if (response == null || response.length == 0) return 0;

	      try {
	        String body;
	        int pos;
	        String name;

	        this.lastMessage = "";

	        // A reply starting with the byte 'S' is treated as a STATUS line; anything else is
	        // treated as the XML album list.
	        if (response[0] == 'S') {
	          body = new String(response, "UTF-8");
	          
	          if ((pos = body.indexOf("|")) <= 0) return 0;
	          
	          if (!(name = body.substring(0, pos)).equals("STATUS")) return 0;
	          
	          if ((body = body.substring(pos + 1)) == null || body.length() == 0) return 0;
	           
	          if ((pos = body.indexOf("|")) <= 0) return 0;
	          
	          if ((name = body.substring(0, pos)).equals("FAIL")) {
	            if ((body = body.substring(pos + 1)) == null || body.length() == 0) return 0;
	            
	            this.lastMessage = body.trim();
	            
	            // A FAIL message mentioning "session" expires the stored login, so the next call
	            // logs in again before retrying.
	            if (this.lastMessage.indexOf("session") >= 0) this.logout();
	            
	            return -1;
	          }
	          else return 0;
	        }else{
	        	try {
	        		// albums is emptied before parsing. If parsing throws part-way, it may hold a
	        		// partial list while -2 is returned.
	        		albums.clear();
		            SAXParserFactory factory = SAXParserFactory.newInstance();
		            SAXParser parser = factory.newSAXParser();
		            ByteArrayInputStream bais = new ByteArrayInputStream(response);
		            parser.parse(bais, new AlbumListXmlHandler(albums));        	  
		            bais.close();
		            return 1;
				}catch (Exception e) {
				}
				return -2;
	        }
	      }
	      catch (Exception e) {
	        return 0;
	      }
	    }

	  
  /**
   * Creates a new album with the given name, retrieving new photo album list.
   * @param albumName the name of the new album to be created
   * @param summary the description of the new album to be created
   * @param albums the out parameter to get new photo album list
   * @return 1, if the operation was successful;
   * 0 if fails after the session has been opened;
   * -1 if not logged in or pass not valid;
   * -2 if the response could not be parsed;
   * -3 if the server rejected the request (see lastMessage)
   */
  public final int createPhotoSet(String albumName, String summary, AlbumList albums) {
	    if (this.httpClient == null) {
	        this.httpClient = new AsyncHttpLoader("http://api.blog.sohu.com/wap/login/");
	      }

	      int status;
	      
	      updateLoginState();
	      
	      if (!this.loggedIn) {
	        status = login(this.session.userId, this.session.password, this.signKey, session.pixel);
	        if (status != 1) return status;        
	      }

	      HttpRequest request = new HttpRequest();
	      request.type = 1;
	      // Name and description are URL-encoded; the category id is sent as a fixed value.
	      request.content = new StringBuffer().append("u=").append(this.session.userId).append("&name=").append(AsyncHttpLoader.urlEncode(albumName)).append("&categoryid=10&description=").append(AsyncHttpLoader.urlEncode(summary)).append("&m=addphotoset").toString();
	      request.contentType = "application/x-www-form-urlencoded";

	      this.httpClient.headers.put("BLOG_MID", this.blogMid);
	      this.httpClient.headers.put("BLOG_PIXEL", this.session.pixel);
	      this.httpClient.headers.put("BLOG_USERID", this.session.userId);
	      this.httpClient.headers.put("BLOG_SESSION", this.session.sessionId);

	      byte[] response = this.httpClient.fetchRequest("http://api.blog.sohu.com/wap/photo/", request);

	      if (response == null || response.length == 0) return 0;

	      try {
	        String body;
	        int pos;
	        String name;

	        this.lastMessage = "";

	        // Same reply format as fetchPhotoSets: a STATUS line only on failure, otherwise an XML
	        // album list.
	        if (response[0] == 'S') {
	          body = new String(response, "UTF-8");
	          
	          if ((pos = body.indexOf("|")) <= 0) return 0;
	          
	          if (!(name = body.substring(0, pos)).equals("STATUS")) return 0;
	          
	          if ((body = body.substring(pos + 1)) == null || body.length() == 0) return 0;
	           
	          if ((pos = body.indexOf("|")) <= 0) return 0;
	          
	          if ((name = body.substring(0, pos)).equals("FAIL")) {
	            if ((body = body.substring(pos + 1)) == null || body.length() == 0) return 0;

	            this.lastMessage = body.trim();
	          
	            if (this.lastMessage.indexOf("session") >= 0) this.logout();
	            return -1;
	          }
	          else return 0;
	        }
	        else {
	        	try {
	        		albums.clear();
		            SAXParserFactory factory = SAXParserFactory.newInstance();
		            SAXParser parser = factory.newSAXParser();
		            ByteArrayInputStream bais = new ByteArrayInputStream(response);
		            AlbumListXmlHandler handler = new AlbumListXmlHandler(albums);
		            parser.parse(bais, handler);
		            bais.close();
		            // The handler reports the server's verdict inside the XML. Anything other than
		            // 1 means rejection, and its message becomes lastMessage.
		            if(handler.result!=1){
		            	this.lastMessage = handler.message;
		            	return -3;
		            }else{
		            	// A new album makes every cached album list stale, so all cached chunk
		            	// sets and keys are dropped.
		            	clearCache();
		            	return 1;
		            }
				}catch (Exception e) {
				}
				return -2;
	        }
	      }
	      catch (Exception e) {
	        return 0;
	      }
	    }

  /**
   * Fetches the photos of a photo set.
   * @param start starting index of photos to be retrieved
   * @param end ending index of photos to be retrieved
   * @param photoSetId the photo set ID
   * @param album the out parameter to get photos in the photo set
   * @return 1, if the operation was successful;
   * 0 if fails after the session has been opened;
   * -1 if not logged in or pass not valid;
   * -2 if the response could not be parsed
   */
  private int fetchPhotos(int start,int end, String photoSetId, Album album) {
    if (this.httpClient == null) {
      this.httpClient = new AsyncHttpLoader("http://api.blog.sohu.com/wap/login/");
    }

    int status;
    
    updateLoginState();
    
    if (!this.loggedIn) {
      status = login(this.session.userId, this.session.password, this.signKey, session.pixel);
      if (status != 1) return status;        
    }


    HttpRequest request = new HttpRequest();
    request.type = 1;
    request.content = new StringBuffer().append("u=").append(this.session.userId).append("&start=").append(start).append("&end=").append(end).append("&photosetid=").append(photoSetId).append("&m=photolist").toString();
    request.contentType = "application/x-www-form-urlencoded";

    this.httpClient.headers.put("BLOG_MID", this.blogMid);
    this.httpClient.headers.put("BLOG_PIXEL", this.session.pixel);
    this.httpClient.headers.put("BLOG_USERID", this.session.userId);
    this.httpClient.headers.put("BLOG_SESSION", this.session.sessionId);

    this.httpClient.fetchRequest("http://api.blog.sohu.com/wap/photo/", request);    
    
    byte[] response = this.httpClient.fetchRequest("http://api.blog.sohu.com/wap/photo/", request);

    if (response == null || response.length == 0) return 0;

    try {
      String body;
      int pos;
      String name;

      this.lastMessage = "";

      if (response[0] == 'S') {
        body = new String(response, "UTF-8");
        
        if ((pos = body.indexOf("|")) <= 0) return 0;
        
        if (!(name = body.substring(0, pos)).equals("STATUS")) return 0;
        
        if ((body = body.substring(pos + 1)) == null || body.length() == 0) return 0;
         
        if ((pos = body.indexOf("|")) <= 0) return 0;
        
        if ((name = body.substring(0, pos)).equals("FAIL")) {
          if ((body = body.substring(pos + 1)) == null || body.length() == 0) return 0;
          
          this.lastMessage = body.trim();
          
          if (this.lastMessage.indexOf("session") >= 0) this.logout();
          
          return -1;
        }
        else return 0;
      }
      else {
    	    try {
              // album is emptied before parsing. On a parse error it may be left partially filled
              // while -2 is returned.
              album.clear();
  	            SAXParserFactory factory = SAXParserFactory.newInstance();
  	            SAXParser parser = factory.newSAXParser();
  	            ByteArrayInputStream bais = new ByteArrayInputStream(response);
  	            parser.parse(bais, new AlbumXmlHandler(album));        	  
  	            bais.close();
  	            return 1;
  			}catch (Exception e) {
  			}
  			return -2;
      }
    }
    catch (Exception e) {
      return 0;
    }
  }

  /**
   * Uploads an image to a photo set.
   * @param photoName the file name of the image
   * @param photoSetId the photo set ID, null for "0"
   * @param desc the description of the image
   * @param data the image to be uploaded
   * @param photo the out parameter to get uploaded image properties
   * @return 1, if the operation was successful;
   * 0 if fails after the session has been opened;
   * -1 if not logged in, pass not valid or no content was returned;
   * -2 if the response could not be parsed
   */
  public final int uploadPhoto(String photoName, String photoSetId, String desc, byte[] data, Photo photo) {
    if (this.httpClient == null) {
        this.httpClient = new AsyncHttpLoader("http://api.blog.sohu.com/wap/login/");
      }

      int status;
      
      updateLoginState();
      
      if (!this.loggedIn) {
        status = login(this.session.userId, this.session.password, this.signKey, session.pixel);
        if (status != 1) return status;        
      }


      // Defaults keep the query well formed: photo set "0", and a single space for an empty
      // description or name.
      if(photoSetId==null)photoSetId = "0";	
      if(desc ==null)desc = " ";
      if(photoName==null)photoName=" ";
      // fileSize and fileTotal are both the full length and fileStart is 0, so the whole image
      // goes in one request. The user id is URL-encoded here.
      String q = new StringBuffer().append("?u=").append(AsyncHttpLoader.urlEncode(this.session.userId)).append("&fileName=").append(AsyncHttpLoader.urlEncode(photoName)).append("&fileSize=").append(data.length).append("&fileTotal=").append(data.length).append("&fileStart=").append(0).append("&photosetid=").append(photoSetId).append("&desc=").append(AsyncHttpLoader.urlEncode(desc)).toString();
   
      this.httpClient.headers.put("BLOG_MID", this.blogMid);
      this.httpClient.headers.put("BLOG_PIXEL", this.session.pixel);
      this.httpClient.headers.put("BLOG_USERID", this.session.userId);
      this.httpClient.headers.put("BLOG_SESSION", this.session.sessionId);

      // Parameters travel in the query string while the raw image bytes are the request body.
      byte[] response = this.httpClient.fetchData(new StringBuffer().append("http://api.blog.sohu.com/wap/photoImage/").append(q).toString(), data);
    
      if (response == null || response.length == 0) return 0;

      try {
        int i, pos;
        String s, name;

        // i stops at the first CR (13) or LF (10), marking the end of the status line. It is
        // reused below as the start of the search for the XML part.
        i = 0;
        while (i < response.length && response[i] != 13 && response[i] != 10) i++;
        
        s = new String(response, 0, i, "UTF-8");
        
        this.lastMessage = ""; 
        
        if (!s.startsWith("STATUS")) {
          return 0;
        }
        
        if ((pos = s.indexOf("|")) <= 0) return 0;
         
        if (!(name = s.substring(0, pos)).equals("STATUS")) return 0;
        
        if ((s = s.substring(pos + 1)) == null || s.length() == 0) return 0;
         
        if ((pos = s.indexOf("|")) <= 0) return 0;
         
        // On OK the rest of the reply, after the status line, carries the uploaded photo's
        // properties as XML.
        if ((name = s.substring(0, pos)).equals("OK")) {
	        while (i < response.length && response[i] != '<') i++;
	        
	        if (i == response.length) return 0;
	       
	    	try {
	            SAXParserFactory factory = SAXParserFactory.newInstance();
	            SAXParser parser = factory.newSAXParser();
	            
	            // Only the bytes from the '<' onward are fed to the parser, so the status line is
	            // not seen by the SAX handler.
	            ByteArrayInputStream bais = new ByteArrayInputStream(response, i, response.length-i);
	            parser.parse(bais, new PhotoUploadHandler(photo));        	  
	            bais.close();
	            // A parse that did not set the photo's content counts as a failure and returns -1,
	            // even though the status was OK.
	            if(photo.getContent()==null){
	            	return -1;
	            }
	            return 1;
			}catch (Exception e) {
				return -2;
			}
        }else if (name.equals("FAIL")) {
              if ((s = s.substring(pos + 1)) == null || s.length() == 0) return 0;
              
              this.lastMessage = s.trim();
              if (this.lastMessage.indexOf("session") >= 0) this.logout();
              
              return -1;
        }
        return 0;
      }
      catch (Exception e) {
        return 0;
      }
    }
  
  /**
   * Returns the downloaded bytes, or null when re-login fails or the URL is null or shorter than 7
   * characters.
   */
  public final byte[] fetchImage(String url) {
	    if (this.httpClient == null) {
	      this.httpClient = new AsyncHttpLoader("http://api.blog.sohu.com/wap/login/");
	    }

	    int status;
	    
	    updateLoginState();
	    
	    if (!this.loggedIn) {
	      status = login(this.session.userId, this.session.password, this.signKey, session.pixel);
	      if (status != 1) return null;
	    }
	    
	    if ( url==null||url.length() < 7) { 
		      return null; 
		    }
	    byte[] ret = null;
	    try{
	     ret =  this.httpClient.fetch(url);
	    }catch(Exception e){
	    }
	    
	    // At least four bytes are needed because the PNG check reads ret[3].
	    boolean readable = (ret != null && ret.length >= 4);
	    boolean gif = false, jpg = false, png = false;
	    if (readable){
	      // These are the standard leading bytes of GIF ("GIF"), JPEG (FF D8) and PNG (89 'P' 'N'
	      // 'G') files.
	      if (ret[0] == (byte)0x47 &&
	          ret[1] == (byte)0x49 && 
	          ret[2] == (byte)0x46){ gif = true; }
	      else if (ret[0] == (byte)0xff && ret[1] == (byte)0xD8){ jpg = true; }
	      else if (ret[0] == (byte)0x89 && ret[1] == (byte)0x50 &&
	               ret[2] == (byte)0x4e && ret[3] == (byte)0x47){ png = true; }
	    }

	    // retry once when the data is not a GIF, JPEG or PNG image
	    if (!readable || ( !gif && !jpg && !png )  ){ 
	     // The second attempt is returned whatever it contains. Unlike the first, it is not inside
	     // a try, so an exception from it reaches the caller.
	     ret = this.httpClient.fetch(url);
	    }
	    return ret;  
	  }


/**
 * CONFIG layout: an int count, then that many writeUTF album keys, then an int count and that many
 * photo-set keys. loadConfig reads back in the same order. Errors are only printed.
 */
private void saveConfig(){
	byte[] data = null;
	ByteArrayOutputStream baos = null;
	DataOutputStream output = null;
	try{
		baos = new ByteArrayOutputStream();
		output = new DataOutputStream(baos);
		if(albumKeys==null){
			output.writeInt(0);
		}else{
			output.writeInt(albumKeys.size());
		}
		int size = albumKeys.size();
		for(int i=0;i<size;i++){
			String key = (String)albumKeys.elementAt(i);
			output.writeUTF(key);
		}
		if(photoSetKeys==null){
			output.writeInt(0);
		}else{
			output.writeInt(photoSetKeys.size());
		}
		size = photoSetKeys.size();
		for(int i=0;i<size;i++){
			String key = (String)photoSetKeys.elementAt(i);
			output.writeUTF(key);
		}
		data = baos.toByteArray();
		// The old file is deleted before writing; writeFile also truncates an existing file.
		deleteFile("file:///c:/system/webalbum/sohu_data/CONFIG");
		writeFile("file:///c:/system/webalbum/sohu_data/CONFIG",data);
	}catch(Exception ex){
		System.out.println("saveConfig error:"+ex.toString());
	}
}


/**
 * Ensures the cache directory exists, then replaces both key lists from CONFIG, or with empty
 * lists when CONFIG is absent. Each public cache method calls it first, so key lists always
 * reflect the file.
 */
private void loadConfig(){
	try{
		Vector vec = listDirectory("file:///c:/system/webalbum/");
		boolean flag = true;
		if(vec!=null){
            int size = vec.size();
            String path = "";
            for(int j=0;j<size;j++){
              path = (String)vec.elementAt(j);
              // FileConnection.list() returns directory entries with a trailing '/', which is why
              // the name is compared with the slash included.
              if(path.equals("sohu_data/")) {
                  flag = false;
                  break;
              }
            }
        }
		if(flag){
			try{
                // mkdir failures are ignored; later file writes will then fail and only print
                // errors.
                FileConnection connection = (FileConnection)Connector.open("file:///c:/system/webalbum/sohu_data/");
                connection.mkdir();
			}catch(Exception ex){
				
			}
		}
		byte[] data = readFile("file:///c:/system/webalbum/sohu_data/CONFIG");
		if(data!=null){
			albumKeys = new Vector();
			photoSetKeys = new Vector();
			ByteArrayInputStream bais = new ByteArrayInputStream(data);
			DataInputStream input = new DataInputStream(bais);
			// Counts of zero or less leave the list empty. A truncated file throws into the outer
			// catch, and the lists keep what was read so far.
			int size = input.readInt();
			if(size>0){
				for(int i=0;i<size;i++){
					albumKeys.addElement(input.readUTF());
				}
			}
			size = input.readInt();
			if(size>0){
				for(int i=0;i<size;i++){
					photoSetKeys.addElement(input.readUTF());
				}
			}
		}else{
			albumKeys = new Vector();
			photoSetKeys = new Vector();
		}
	}catch(Exception ex){
		System.out.println("readConfig error:"+ex.toString());
	}
}


	/**
	 * Calls deleteFile on each recorded key, empties both lists and rewrites CONFIG, so every
	 * cached range is treated as a miss afterwards.
	 */
	private void clearCache() {
		// 清空当前用户的缓存列表,清空当前用户缓存的图集信息，以及所有相应的图集缓存内容
		if (albumKeys != null) {
			String key = "";
			// 删除文件
			int size = albumKeys.size();
			for (int i = 0; i < size; i++) {
				key = (String) albumKeys.elementAt(i);
				deleteFile(key);
			}
			albumKeys = new Vector();
		}

		if (photoSetKeys != null) {
			int size = photoSetKeys.size();
			String key = "";
			for (int i = 0; i < size; i++) {
				key = (String) photoSetKeys.elementAt(i);
				deleteFile(key);
			}
			photoSetKeys = new Vector();
		}
		
		saveConfig();

	}


/**
 * Returns the position of the album-list key for this range, or -1. For start 0 and end 9 the path
 * is ".../ALBUM__0_9", which equals what getAlbums builds from "ALBUM_" plus "_0_9".
 */
private int findAlbumIndex(int start, int end){
	String path = new StringBuffer().append("file:///c:/system/webalbum/sohu_data/ALBUM__").append(start).append("_").append(end).toString();
	if(albumKeys==null){
		return -1;
	}
	
	int size = albumKeys.size();
	String key ="";
	for(int i=0;i<size;i++){
		key = (String)albumKeys.elementAt(i);
		if(key.equals(path))return i;
	}
	return -1;
}

/**
 * Builds the same path getPhotoSet uses, e.g. photo set "5" with range 0..19 gives ".../C_5_0_19",
 * and checks it against the recorded keys.
 */
private boolean isPhotoSetCached(String photoSetId,  int start, int end){
	String path = new StringBuffer().append("_").append(start).append("_").append(end).toString();
	String filepath = new StringBuffer().append("file:///c:/system/webalbum/sohu_data/C_").append(photoSetId).append(path).toString();
	
	if(photoSetKeys!=null&&photoSetKeys.size()>0){
		int size = photoSetKeys.size();
		for(int i=0;i<size;i++){
			if(filepath.equals(photoSetKeys.elementAt(i))){
				return true;
			}
		}
	}
	return false;
}



/**
 * Drops the oldest keys until at most 200 remain, then writes the chunks and records the new key.
 * Dropped keys' files are not deleted here.
 */
private void savePhotoSet(Album album, String key){
	// 最多缓存200个
	while ((photoSetKeys==null?0:photoSetKeys.size()) > 200) {
		photoSetKeys.removeElementAt(0);
	}
	
	byte[][] data = encodePhotoSetChunks(album);
	int size = 0;
	if(data!=null){
		size =  data.length;
	}
	// Chunk 0 holds the header; chunks 1..n hold up to ten photo records each. Files are named
	// key_0, key_1 and so on.
	writeFile(new StringBuffer().append(key).append("_").append(0).toString(), data[0]);
	for(int i=1;i<size;i++){
		writeFile(new StringBuffer().append(key).append("_").append(i).toString(), data[i]);
	}
	photoSetKeys.addElement(key);
	saveConfig();
}




/**
 * Writes encodeAlbums' chunks as key_0, key_1, ... and records key in albumKeys before persisting
 * CONFIG.
 */
private void saveAlbum(AlbumList albumList, String key){
	byte[][] data = encodeAlbums(albumList);
	int size = 0;
	if(data!=null){
		size =  data.length;
	}
	writeFile(new StringBuffer().append(key).append("_").append(0).toString(), data[0]);
	for(int i=1;i<size;i++){
		writeFile(new StringBuffer().append(key).append("_").append(i).toString(), data[i]);
	}
	albumKeys.addElement(key);
	saveConfig();
}


/**
 * Reassembles a cached album list: chunk 0 followed by the record chunks, then decodes the whole
 * buffer with parseAlbums.
 */
private void loadAlbum(AlbumList albums, String key){
  byte[] data = readFile(new StringBuffer().append(key).append("_").append(0).toString());
  if(data==null) return ;
  try{
	  ByteArrayInputStream bais = new ByteArrayInputStream(data);
	  DataInputStream input = new DataInputStream(bais);
	  input.readInt();
	  input.readInt();
	  // The third int in chunk 0 is the record count. (count+9)/10 further chunk files follow,
	  // e.g. 23 records need 3 files.
	  int count = input.readInt();
	  int size =(count+10-1)/10;
	  input.close();
	  bais.close();
	  input = null;
	  bais = null;
	  ByteArrayOutputStream baos = new ByteArrayOutputStream();
	  DataOutputStream output = new DataOutputStream(baos);
	  output.write(data);
	  String tempkey = "";
	  for(int i=0;i<size;i++){
		  tempkey = (String)albumKeys.elementAt(0);
		  output.write(readFile(new StringBuffer().append(tempkey).append("_").append(i+1).toString()));
	  }
	  data = baos.toByteArray();
  }catch(Exception ex){
	  
  }
   // Parsing runs even when gathering chunks failed, so albums may receive only the records found
   // in the bytes collected.
   parseAlbums(data,albums);
}



  // Retrieving Albums and Their Contents
  public final int findPhotoSetByName(String albumName, AlbumList albums) {
	  loadConfig();
	  int rs = 0;
	  AlbumList myAlbums = new AlbumList();	 
	  loadAlbum(myAlbums, albumPath);
	  
	  int size = myAlbums.size();
	  if(size>0){
		  String[] keys = myAlbums.keys();
			for (int i = 0; i < keys.length; i++) {
				Album album = myAlbums.get(keys[i]);
				if (album.getName().equals(albumName)) {
					albums.add(album);
					rs = 1;
					break;
				}
			}
	  }
	  
	  return rs;
	}

	//先读取缓存，然后读取服务器
	public final int getAlbums(boolean direct, int start, int end, AlbumList albums) {
	    loadConfig();
	    // For start 0 and end 9 this gives "_0_9", so albumPath becomes ".../ALBUM__0_9", the same
	    // path findAlbumIndex looks for.
	    String value = new StringBuffer().append("_").append(start).append("_").append(end).toString();
	    albumPath = new StringBuffer().append("file:///c:/system/webalbum/sohu_data/ALBUM_").append(value).toString();
	    int status = 0;
	    //先判断缓存是否存在，如果存在，则从缓存读取，否则从网络加载	    
	    if(direct || findAlbumIndex(start, end)<0){
	      //加载全部，则清除所有缓存
	      clearCache();
	      status = fetchPhotoSets(start, end, albums);
	      if(status==1){
	    	  saveAlbum(albums, albumPath);
	      }
	    }else{
	    	// Cache hits report 1 without checking whether the chunk files could actually be read.
	    	status = 1;
	    	loadAlbum(albums, albumPath);
	    }
	    return status;
	  }
  
	  /**
	   * Reads key_0 and then (count+9)/10 more chunks, where count is the header's second field,
	   * and returns the concatenation. If a step fails, the bytes gathered so far are returned.
	   */
	  private  static byte[] readChunkedFile(String key){
		  byte[] data = readFile(new StringBuffer().append(key).append("_").append(0).toString());
		  try{
			  ByteArrayInputStream bais = new ByteArrayInputStream(data);
			  DataInputStream input = new DataInputStream(bais);
			  // Skips the id string, which precedes the count in the header written by
			  // encodePhotoSetChunks.
			  input.readUTF();
			  int count = input.readInt();
			  int size =(count+10-1)/10;
			  input.close();
			  bais.close();
			  input = null;
			  bais = null;
			  ByteArrayOutputStream baos = new ByteArrayOutputStream();
			  DataOutputStream output = new DataOutputStream(baos);
			  output.write(data);
			  for(int i=0;i<size;i++){
				  output.write(readFile(new StringBuffer().append(key).append("_").append(i+1).toString()));
			  }
			  data = baos.toByteArray();
		  }catch(Exception ex){
			  
		  }
		  return data;
	  }
	  
	  /**
	   * Returns fetchPhotos' status on a fetch, or 1 when served from the cache at photoSetPath.
	   */
	  public final int getPhotoSet(boolean direct, int start, int end, String photoSetId, Album album) {
	    loadConfig();
	    byte[] data = null;
	    int status = 0;
	    //先判断缓存是否存在，如果存在，则从缓存读取，否则从网络加载
	    String temp = new StringBuffer().append("_").append(start).append("_").append(end).toString();
	    photoSetPath = new StringBuffer().append("file:///c:/system/webalbum/sohu_data/C_").append(photoSetId).append(temp).toString();
	    if(direct || !isPhotoSetCached(photoSetId, start, end)){
	      status = fetchPhotos(start, end, photoSetId, album);
	      if(status==1){
	        // Only albums with a photo key array are cached, since encodePhotoSetChunks reads its
	        // length.
	        if(album.getPhotoKeys()!=null){
	          //缓存
	          savePhotoSet(album, photoSetPath);
	        }
	      }
	    }else{
	    	data = readChunkedFile(photoSetPath);
	    	parsePhotoSet(data, album);
	    	status = 1;
	    }
	    return status;
	} 
  
  /**
   * Reads the format written by encodeAlbums: an entry count, a skipped int, a record count, then
   * that many album records. Reading stops silently at the first error, keeping the records
   * already added.
   */
  private AlbumList parseAlbums(byte[] data, AlbumList out){
	out.clear();
	ByteArrayInputStream bais = new ByteArrayInputStream(data);
  	DataInputStream input = new DataInputStream(bais);
  	try{
  		int entryCount = input.readInt();
  		out.setEntryCount(entryCount);
  		input.readInt();
  		int count = input.readInt();
  		for(int i=0;i<count;i++){
  			out.add(readPhotoSet(input));
  		}
  	}catch(Exception ex){
		  
	}
	return out;  
  }

  /**
   * Chunk 0 holds entryCount, size() and the key count. Each later chunk holds up to ten encoded
   * albums. For 23 albums the array has 4 slots: chunks after items 10 and 20, and the remaining 3
   * albums in the last slot.
   */
  private byte[][] encodeAlbums(AlbumList in){
		byte[][] data = null;
		ByteArrayOutputStream baos = null;
		DataOutputStream output = null;
		try{
			baos = new ByteArrayOutputStream();
			output = new DataOutputStream(baos);
			output.writeInt(in.getEntryCount());
			output.writeInt(in.size());
			//按分页组装
			String[] keys = in.keys();
			int size = keys == null ? 0 : keys.length;
			// One slot for the header plus (size+9)/10 record slots, e.g. 20 albums give 3 slots.
			data = new byte[(size+10-1)/10+1][];
			int index = 0;
			output.writeInt(size);
			data[index++] = baos.toByteArray();
			baos.reset();
			for(int i=0;i<size;i++){
				byte[] albumData = encodePhotoSet(in.get(keys[i]));
				output.write(albumData);
				// True after every tenth record (i+1 = 10, 20, ...), closing the current chunk and
				// starting a new one.
				if(((i+1)-10)%10==0){
					data[index++] = baos.toByteArray();
					baos.reset();
				}
			}
			//不足产生的余额
			if(size%10>0){
				data[index] = baos.toByteArray();
			}
		}catch(Exception ex){
		}
		return data;
	}
  
  /**
   * Reads the seven strings in the order encodePhotoSet writes them. On an error the remaining
   * fields stay unset and the partly filled album is still returned.
   */
  private static Album readPhotoSet(DataInputStream input){
	  Album album = new Album();
	  try {
		   album.setId(input.readUTF());
		   album.setTitle(input.readUTF());
		   album.setSummary(input.readUTF());
		   album.setName(input.readUTF());
		   album.setPath(input.readUTF());
		   album.setCover(input.readUTF());
		   album.setUrl(input.readUTF());
		  }catch (Exception ex) {
		 }
	  return album;
	}
  
  /**
   * The id is written directly; the other fields go through writeString so that null or empty
   * values are stored as " ".
   */
  private byte[] encodePhotoSet(Album album){
	  byte[] data = null;
	  ByteArrayOutputStream baos = null;
	  DataOutputStream output = null;
	  try{
		  baos = new ByteArrayOutputStream();
		  output = new DataOutputStream(baos);
		  output.writeUTF(album.getId());
		  writeString(output, album.getTitle());
		  writeString(output, album.getSummary());
		  writeString(output, album.getName());
		  writeString(output, album.getPath());
		  writeString(output, album.getCover());
		  writeString(output, album.getUrl());
		  data = baos.toByteArray();
	  }catch(Exception ex){
	  }
	  return data;
  }
  
  /**
   * Decodes the buffer from readChunkedFile in the layout of encodePhotoSetChunks. On an error it
   * keeps whatever fields and photos were read.
   */
  private Album parsePhotoSet(byte[] data, Album out){
	  out.clear();
	  ByteArrayInputStream bais = new ByteArrayInputStream(data);
	  	DataInputStream input = new DataInputStream(bais);
	  	try{
	  		out.setId(input.readUTF());
	  		// This first count is the header's count field. It is overwritten below by the number
	  		// of photo records that actually follow.
	  		int count = input.readInt();
	  		out.setTitle(input.readUTF());
	  		out.setSummary(input.readUTF());
	  		out.setName(input.readUTF());
	  		out.setPath(input.readUTF());
	  		out.setCover(input.readUTF());
	  		count = input.readInt();
	  		for(int i=0;i <count;i++){
	  			out.addPhoto(readPhoto(input));
	  		}
	  	}catch(Exception ex){
			  
		}
		return out;  
  }
  
  /**
   * Chunk 0 holds id, count, five strings and the number of photo keys. The following chunks hold
   * up to ten encoded photos each, grouped the same way as encodeAlbums.
   */
  private byte[][] encodePhotoSetChunks(Album in){
		byte[][] data = null;
		ByteArrayOutputStream baos = null;
		DataOutputStream output = null;
		try{
			baos = new ByteArrayOutputStream();
			output = new DataOutputStream(baos);
			output.writeUTF(in.getId());
			// This is the count readChunkedFile uses to decide how many record chunks to read
			// back.
			output.writeInt(in.getCount());
			writeString(output, in.getTitle());
			writeString(output, in.getSummary());
			writeString(output, in.getName());
			writeString(output, in.getPath());
			writeString(output, in.getCover());
			//按分页组装
			String[] keys = in.getPhotoKeys();
			int size = keys.length;
			data = new byte[(size+10-1)/10+1][];
			int index = 0;
			output.writeInt(size);
			data[index++] = baos.toByteArray();
			baos.reset();
			for(int i=0;i<size;i++){
				byte[] photoData = encodePhoto(in.getPhoto(keys[i]));
				output.write(photoData);
				if(((i+1)-10)%10==0){
					data[index++] = baos.toByteArray();
					baos.reset();
				}
			}
			//不足产生的余额
			byte[] dd = baos.toByteArray();
			if(dd!=null){
				data[index] = dd;
			}
		}catch(Exception ex){
		}
		return data;
	}
  
  /**
   * Field order must match encodePhoto: an int type, then seven strings.
   */
  private static Photo readPhoto(DataInputStream input){
	  Photo photo = new Photo();
	  try {
		  photo.setType(input.readInt());
		  photo.setId(input.readUTF());
		  photo.setName(input.readUTF());
		  photo.setDescription(input.readUTF());
		  photo.setLink(input.readUTF());
		  photo.setExtra(input.readUTF());
		  photo.setContent(input.readUTF());
		  photo.setThumbnail(input.readUTF());
		  }catch (Exception ex) {
		 }
	  return photo;
	}
  
  /**
   * Mirrors readPhoto: the type as an int, the id written directly, and the rest through
   * writeString.
   */
  private byte[] encodePhoto(Photo photo){
	  byte[] data = null;
	  ByteArrayOutputStream baos = null;
	  DataOutputStream output = null;
	  try{
		  baos = new ByteArrayOutputStream();
		  output = new DataOutputStream(baos);
		  output.writeInt(photo.getType());
		  output.writeUTF(photo.getId());
		  writeString(output, photo.getName());
		  writeString(output, photo.getDescription());
		  writeString(output, photo.getLink());
		  writeString(output, photo.getExtra());
		  writeString(output, photo.getContent());
		  writeString(output, photo.getThumbnail());
		  data = baos.toByteArray();
	  }catch(Exception ex){
	  }
	  return data;
  }
  
  /**
   * DataOutputStream.writeUTF throws on null, so null and empty text are stored as a single space.
   * Readers therefore get " " back rather than the original value.
   */
  private static void writeString(DataOutputStream output, String text) {
		try {
			if(text==null||text.length()<1){
				output.writeUTF(" ");
			}else{
				output.writeUTF(text);
			}
		} catch (Exception e) {

		}
	}
  
  
/**
 * Returns the entry names under path, or null when the path does not exist or opening it fails.
 */
private static Vector listDirectory(String path) {
	
   try{
	   FileConnection fileConnection = (FileConnection) Connector.open(path);
	   if (!fileConnection.exists()) {
         return null;
	   }

	   // Initial capacity 0, growing by one element at a time.
	   Vector result = new Vector(0, 1);
	   Enumeration e = fileConnection.list();
	   while (e.hasMoreElements()) {
         result.addElement(e.nextElement());
	   } 
	   return result;
   }catch(Exception ex){
	  System.out.println("list Error:"+ex.toString());
   }
   return null;
}

  
    /**
     * A null array is ignored. A missing file is created, and an existing one is truncated so no
     * old bytes remain past the new data.
     */
    private static void writeFile(String path, byte[] data) {
    	if(data==null)return;
        try {
        	FileConnection fileConnection = (FileConnection) Connector.open(path);
            if (fileConnection.exists() == false) {
                fileConnection.create();
                fileConnection.setWritable(true);
            } else {
                fileConnection.truncate(0);
            }
            OutputStream os = fileConnection.openOutputStream();
            os.write(data);
            os.flush();
            os.close();
        } catch (Exception e) {
        	System.out.println("save File Error:"+e.toString());
        }
    }
    
    /**
     * A missing file is not an error. Failures are printed and otherwise ignored.
     */
    private static void deleteFile(String path) {
    	try {
        	FileConnection fileConnection = (FileConnection) Connector.open(path);
        	if (fileConnection.exists()) {
                fileConnection.delete();
            }
        } catch (Exception e) {
        	System.out.println("delete File Error:"+e.toString());
        }
	}
    
    /**
     * Returns null for a missing file or any error, which the cache methods treat as "not cached".
     */
    private static byte[] readFile(String path) {
        try {
        	FileConnection fileConnection = (FileConnection) Connector.open(path);
            if (fileConnection.exists() == false) {
                return null;
            }
            InputStream is = fileConnection.openInputStream();
            // The buffer is sized from available() and filled with a single read call.
            byte[] b=new byte[is.available()];
            is.read(b); 
            is.close();
            return b;
        } catch (Exception e) {
        	System.out.println("read File Error:"+path+e.toString());
        }
        return null;
    }
}
