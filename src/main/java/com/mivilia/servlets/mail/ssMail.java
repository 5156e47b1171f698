/*
 * Runs a webmail front end over an IMAP store and SMTP transport inside a servlet. doPost
 * dispatches on a single "action" parameter; doGet forwards to it, and multipart/form-data posts
 * go to attachment upload instead. LOGIN connects an IMAP Store and keeps it in the HttpSession
 * under "ssMail.store", together with the mail Session, the login name and the default folder.
 * Apart from uploads, every action other than LOGIN first checks that this store is still
 * connected. Pages come from template files under SS_HOME/html, whose <@name> tags are replaced by
 * regular-expression substitution. The Multipart under "ssMail.attachments" carries uploaded or
 * forwarded parts from compose to send, and init must run first to load the properties and compile
 * the shared static patterns.
 */
package com.mivilia.servlets.mail;

import org.apache.oro.text.regex.MalformedPatternException;
import org.apache.oro.text.regex.MatchResult;
import org.apache.oro.text.regex.Pattern;
import org.apache.oro.text.regex.PatternMatcher;
import org.apache.oro.text.regex.Perl5Compiler;
import org.apache.oro.text.regex.Perl5Matcher;
import org.apache.oro.text.regex.Perl5Substitution;
import org.apache.oro.text.regex.Util;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.net.URLEncoder;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.activation.DataHandler;
import javax.mail.Address;
import javax.mail.BodyPart;
import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.FolderNotFoundException;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.SendFailedException;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.Transport;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.util.ByteArrayDataSource;
import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletInputStream;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpUtils;

/**
 * All configuration and compiled patterns are static: init sets them once and every request reads
 * them. Per-user state lives only in the HttpSession, keyed by strings that begin with "ssMail.".
 */
public class ssMail extends HttpServlet{

  private static Pattern addressBookPattern;
  private static Pattern actionPattern;
  /**
   * Action constants are compared with the request's action after doPost has upper-cased it, so
   * they must stay upper case to be matched.
   */
  private static final String ATTACHMENT_ACTION = "ATTACHMENT";
  private static Pattern attachmentPattern;
  /**
   * Template paths are filled in by init as SS_HOME + "/html/" + file name; each file is read
   * again on every request that renders it.
   */
  private static String attachmentsTemplate;
  private static Pattern bccPattern;
  private static Pattern bodyPattern;
  private static Pattern ccPattern;
  private static final String COMPOSE_ACTION = "COMPOSE";
  private static String composeMessageTemplate;
  private static String composeFrameSetTemplate;
  private static Pattern countPattern;
  private static Pattern datePattern;
  private static String deleteMessageTemplate;
  private static final String DELETE_ACTION = "DELETE";
  /**
   * Appended after "@" to the login name to prefill the From field in writeComposeForm.
   */
  private static String domain;  // the user@???.domain - for From:
  private static final String EMPTYTRASH_ACTION = "EMPTYTRASH";
  private static String listFoldersTemplate;
  private static Pattern folderPattern; // this is for <@folder>
  private static final String FORWARD_ACTION = "FORWARD";
  private static Pattern fromPattern;
  private static Pattern loginPattern;
  private static Pattern messageIdPattern;
  private static Pattern recipientPattern;
  private static final String GETMAIL_ACTION = "GETMAIL";
  private static String imapServer;
  /**
   * writeFolders prints this folder first, then skips any folder whose name equals it ignoring
   * case, so Inbox appears once at the top.
   */
  private static final String INBOX_FOLDER = "Inbox";
  private static String indexPage;
  private static String licenseKey;
  private static final String LISTFOLDERS_ACTION = "LISTFOLDERS";
  private static final String LISTMESSAGES_ACTION = "LISTMESSAGES";
  private static final String LOGIN_ACTION = "LOGIN";
  private static Pattern servletUrlPattern; // <@servlet_url>
  private static final String LOGOUT_ACTION = "LOGOUT";
  private static String logoutTemplate;
  private static String mailServer; // the IMAP store connects to this host
  /**
   * Compared with the whole request Content-Length in handleUpload, so it bounds the entire
   * multipart body, form fields included, not just the file; MAX_ATTACHMENT_SIZE in the properties
   * overrides it, for example 1024 * 1024 = 1048576 bytes.
   */
  private static int maxAttachmentSize = 1024 * 1024; // default to 1 MB
  private static String listMessagesTemplate;
  // loop pattern details
  private static Pattern blockClosePattern;
  private static String propertiesFile;
  private static Pattern subjectPattern;
  private static final String REGISTER_ACTION = "REGISTER";
  private static String registerTemplate;
  private static final String REPLY_ACTION = "REPLY"; 
  private static final String REPLY_ALL_ACTION = "REPLY_ALL"; 
  private static final String SAVE_ACTION = "SAVE";
  private static String saveMessageFormTemplate;
  private static String saveMessageTemplate;
  private static final String SEND_ACTION = "SEND";
  private static String sendMessageTemplate;
  /**
   * Group 1 captures the tag name; writeTemplate looks only at the first tag found on each
   * template line.
   */
  private static Pattern tagOpenPattern;
  /**
   * Put into the mail session as mail.smtp.host at login; Transport.send in sendMessage relies on
   * that property.
   */
  private static String smtpServer;
  private static final String SHOWATTACHMENTS_ACTION = "SHOWATTACHMENTS";
  private static final String SHOWMESSAGE_ACTION = "SHOWMESSAGE";
  private static String showMessageTemplate;
  private static String ssHome;
  private static Pattern toPattern;
  private static String htmlDir;
  /**
   * emptyTrash deletes this folder, and deleteMessages moves messages to a folder with the same
   * literal name, so both must stay spelled alike.
   */
  private static final String TRASH_FOLDER = "Trash";
  /**
   * Used when the action parameter is missing or repeated; after the login check it falls through
   * to the "Undefined Action" page.
   */
  private static final String UNDEFINED_ACTION = "UNDEFINED";
  private static final String UPLOAD_ACTION = "UPLOAD";


  /**
   * The Vector is created on the first call and stored in the session under
   * "ssMail.compose.attachments", so each later call appends to that same stored object. This key
   * differs from "ssMail.attachments", the Multipart that uploads, forwarding and sendMessage use.
   */
  private Vector addAttachment(HttpSession session, Part attachment){
    Vector attachments = (Vector) session.getValue("ssMail.compose.attachments");

    if (attachments == null){
       attachments = new Vector();
       session.putValue("ssMail.compose.attachments", attachments);
    }
 
    attachments.addElement(attachment);

    return attachments;

  }

  /**
   * Each address is rendered with toString and followed by one space, so two addresses give "a@x
   * b@y " with a trailing space; a null array gives "" rather than null.
   */
  private String addressesToString(Address[] addresses){
 
     if (addresses == null) return "";

     StringBuffer result = new StringBuffer();

     for (int i = 0; i < addresses.length; i += 1){
        result.append(new StringBuffer(addresses[i].toString()).append(" ").toString()); 
     }

     return result.toString();

  }

  /**
   * Builds an anchor back to action=attachment carrying folder, message_id and the 0-based part
   * index, followed by an icon and the name. The content type is compared exactly, so callers pass
   * it through contentTypeFor first, which lowercases it and drops parameters. Folder and name are
   * inserted as given; writeMessage escapes the name before passing it in.
   */
  private String attachmentLink(String folderName, int messageId, int partId, String contentType,
    String attachmentName, boolean copyForToolBar){

    StringBuffer link= new StringBuffer();

    String targetString = "";
    String imgName= "unknown.gif";

    // Only these four types open in the window named "attach" with a specific icon; any other type
    // gets unknown.gif and no target.
    if (contentType.equalsIgnoreCase("text/html")){
       targetString= "target=attach";
       imgName = "text.html.gif";
    }else if (contentType.equalsIgnoreCase("text/plain")){
       targetString= "target=attach";
       imgName = "text.plain.gif";
    }else if (contentType.equalsIgnoreCase("image/jpg")){
       targetString= "target=attach";
       imgName = "image.jpg.gif";
    }else if (contentType.equalsIgnoreCase("image/gif")){
       targetString= "target=attach";
       imgName = "image.gif.gif";
    }

    link.append(new StringBuffer("<a ").append(targetString).append(" href=/servlet/ssMail?action=attachment&").
       toString());
    link.append(new StringBuffer("folder=").append(folderName).append("&").toString());
    link.append(new StringBuffer("message_id=").append(messageId).append("&").toString());
    link.append(new StringBuffer("part=").append(partId).append(">").toString()); 
    link.append(new StringBuffer("<img border=0 src=/ssMail/html/images/").
      append(imgName).
      append(" alt=Attachment></a><br>").
      toString());
    link.append(attachmentName);
    return link.toString();

  }

  private void writeHeading(ServletOutputStream out, String heading)
    throws java.io.IOException
  {

    out.println(new StringBuffer("<h1>").append(heading).append("</h1>").toString());

  }

  /**
   * The separator is guessed from the User-Agent: a Windows browser's "C:\docs\a.txt" becomes
   * "a.txt", and a name with no separator comes back whole.
   */
  private String stripPath(String filename, String userAgent){

    int slash= '/';
    if (userAgent.indexOf("Win") != -1) {
       slash= '\\';
    }

    // get the filename

    int lastSlash= filename.lastIndexOf(slash);
    if (lastSlash != -1) {
      return filename.substring(lastSlash+1, filename.length());

    } else return filename;

  }

  /**
   * A store that logout closed, or that the server dropped, reports not connected, so the user
   * counts as logged out even though the session attribute is still there.
   */
  private boolean isLoggedIn(HttpSession session){
   
    Store store = (Store) session.getValue("ssMail.store");

    if (store != null) {
       return store.isConnected();
    } else return false;

  }

  /**
   * Deleting means moving to Trash: moveMessages copies the messages there, flags the originals
   * DELETED and expunges the source folder. message_id values are the 1-based message numbers that
   * writeMessages prints.
   */
  private void deleteMessages(ServletOutputStream out, HttpServletRequest req)
    throws java.io.IOException
  {

    // needs folder and message_id
    //
    String[] values;
    // Several checkbox values may arrive under the same name; each becomes one message number to
    // move.
    values = req.getParameterValues("message_id");

    if (values == null) {
      writeErrorPage(out, "No Messages Selected");
      return;
    }

    // Values stay Strings here because moveMessages parses each one with Integer.parseInt.
    Vector messageNumbers = new Vector(values.length);

    for (int i=0; i< values.length; i++){
       messageNumbers.addElement(values[i]);
    }
    String[] folderValues = req.getParameterValues("folder");
    // Only the first folder value is used; a missing folder parameter stops with an error page
    // before any message is touched.
    String folderName = (folderValues == null) ? null : folderValues[0];

    if (folderName == null) {
      writeErrorPage(out, "No Folder Selected"); 
      return;
    }

    // move the messages to the trash
    if (moveMessages(folderName, "Trash", messageNumbers, req)){ 
       writeTemplate(out, req, deleteMessageTemplate);
    } else {
      writeErrorPage(out, "Delete Failed");
    }

  }

  public void destroy() {
    super.destroy();

  }	

  /**
   * GET and POST take the same path, so actions work from both links and forms.
   */
  public void doGet(HttpServletRequest req, HttpServletResponse res) 
    throws ServletException, java.io.IOException	
  {

    doPost(req, res);

  }

  public void doPost(HttpServletRequest req, HttpServletResponse res) 
    throws ServletException, java.io.IOException
  { 

    // multipart/form-data bodies are not decoded into request parameters, so uploads are
    // recognised by content type alone and handled before the action parameter is read; the
    // attachments page is written afterwards.
    if (req.getContentType() != null && req.getContentType().trim().toLowerCase().startsWith("multipart/form-data")) {
      handleUpload(req, res);
      res.setContentType("text/html");
      ServletOutputStream out = res.getOutputStream();
      showAttachments(out, req);
      return; 
    }


    String action = null;
    boolean frames = false;

    String[] values;

    // Any single "frames" value turns frames on, so "frames=0" does too; a missing or repeated
    // parameter leaves it off.
    if ( ( (values=req.getParameterValues("frames")) != null) && (values.length == 1)) {
       frames = true;
    }

    values = null;

    // A missing or repeated action becomes UNDEFINED; upper-casing below lets "login" or "Login"
    // match LOGIN_ACTION.
    if ( ( (values=req.getParameterValues("action")) != null) && (values.length == 1)) {
       action = values[0].trim();
    } else action = ssMail.UNDEFINED_ACTION;

    action = action.toUpperCase();


    ServletOutputStream out = res.getOutputStream();
    // Creating the session here gives LOGIN a place to store the connected store on a user's first
    // request.
    HttpSession session = req.getSession(true);

    // Every action except LOGIN needs a connected store in the session; without one only the
    // expiry page is written.
    if (!action.equals(ssMail.LOGIN_ACTION) && !isLoggedIn(session)){ 
      res.setContentType("text/html"); 
      writeErrorPage(out, "Session has expired, please login again!");
      return;
    }

    // Attachments are dispatched before text/html is set because writeAttachment sets its own
    // content type for the part it streams.
    if (action.equals(ssMail.ATTACHMENT_ACTION)) {
       writeAttachment(out, req, res);
       return;
    }

    res.setContentType("text/html");

    if (action.equals(ssMail.LOGIN_ACTION)) {
      if (login(session, req)) {
        showIndex(out, req);
      } else writeErrorPage(out, "Login or Password incorrect!");

    } else if (action.equals(ssMail.LOGOUT_ACTION)) {

      logout(session);
      showLogout(out, req);

    } else if (action.equals(ssMail.LISTFOLDERS_ACTION)) {
      listFolders(out, req);
    } else if (action.equals(ssMail.LISTMESSAGES_ACTION)) {
      listMessages(out, req);
    }  else if (action.equals(ssMail.SHOWMESSAGE_ACTION)) {
      showMessage(out, req);
    } else if (action.equals(ssMail.DELETE_ACTION)) {
      deleteMessages(out, req);
    } else if (action.equals(ssMail.SHOWATTACHMENTS_ACTION)) {
      showAttachments(out, req);
    } else if (action.equals(ssMail.COMPOSE_ACTION)) {
      // With frames, the frameset template is sent and its <@action> carries the remaining
      // parameters to the frame; otherwise the compose form itself is written. The three branches
      // below work the same way.
      if (frames) writeCompose(out, req, action);
      else writeComposeForm(out, req, action);
    } else if (action.equals(ssMail.REPLY_ACTION)) {
      if (frames) writeCompose(out, req, action);
      else writeComposeForm(out, req, action);
    } else if (action.equals(ssMail.REPLY_ALL_ACTION)) {
      if (frames) writeCompose(out, req, action);
      else writeComposeForm(out, req, action);
    } else if (action.equals(ssMail.FORWARD_ACTION)) {
      if (frames) writeCompose(out, req, action);
      else writeComposeForm(out, req, action);
    } else if (action.equals(ssMail.EMPTYTRASH_ACTION)) {
      emptyTrash(out, req);
    } else if (action.equals(ssMail.SAVE_ACTION)) {
      saveMessage(out, req);
    } else if (action.equals(ssMail.SEND_ACTION)) {
      sendMessage(out, req);
    } else if (action.equals(ssMail.REGISTER_ACTION)) {
      // nothing is written for registration
    } else {

      // The unknown action is echoed escaped, followed by the request's content type, ahead of the
      // error page.
      out.println(new StringBuffer("Action = ").append(escapeHtml(action, false)).toString());
      out.println(new StringBuffer("CT = ").append(req.getContentType()).toString());
      writeErrorPage(out, "Undefined Action");
    }

  }	

  /**
   * writeTemplate calls this with either one template line or, for block tags, the collected block
   * text. Simple tags replace only their own pattern in that text; block tags hand it to a writer
   * that repeats or expands it, and unknown names print the text unchanged.
   */
  private void writeTag(ServletOutputStream out, HttpServletRequest req, String line,
     String name) 
     throws java.io.IOException
  {

    // The login name comes from the session value set in login, not from the request.
    if (name.equalsIgnoreCase("login")) {
      HttpSession session = req.getSession(true);
       String login = (String) session.getValue("ssMail.login");
      out.println(substitutePattern(ssMail.loginPattern, login, line));

    } else if (name.equalsIgnoreCase("servlet_url")){
      out.println(substitutePattern(ssMail.servletUrlPattern,  
           HttpUtils.getRequestURL(req).toString(), line));
    } else if (name.equalsIgnoreCase("folder")){
      // folder and message_id come from the first request value and are HTML-escaped before
      // substitution.
      out.println(substitutePattern(ssMail.folderPattern,  
           escapeHtml(req.getParameterValues("folder")[0], false), line));

    } else if (name.equalsIgnoreCase("message_id")){
      out.println(substitutePattern(ssMail.messageIdPattern,escapeHtml(req.getParameterValues("message_id")[0], false), line));

    } else if (name.equalsIgnoreCase("folders")){
      writeFolders(out, req, line);

    } else if (name.equalsIgnoreCase("messages")){
      writeMessages(out, req, line);

    } else if (name.equalsIgnoreCase("attachments")){
      writeAttachments(out, req, line);

    } else if (name.equalsIgnoreCase("message")){
      writeMessage(out, req, line);

   } else {
      out.println(line);
   }

  }

  /**
   * The whole Trash folder is deleted rather than only its messages; moveMessages creates it again
   * on the next delete.
   */
  private void emptyTrash(ServletOutputStream out, HttpServletRequest req)
    throws java.io.IOException
  {

    HttpSession session = req.getSession(true);
    Store store;
    Folder folder = null;

    try {
      store = (Store) session.getValue("ssMail.store");
      folder = store.getFolder(TRASH_FOLDER);

      // delete(false) is non-recursive, so subfolders are not removed with it.
      if (folder.exists()) folder.delete(false);
      
    } catch (FolderNotFoundException e){
    } catch (MessagingException e){
    }

    // Any MessagingException is ignored and the folder list is shown whether or not the delete
    // worked.
    listFolders(out, req);

  }

  /**
   * Replaces <, >, " and & with entities. With wraplines, a space met after roughly 82 input
   * characters on the current line is replaced by CRLF. Entities count as one input character
   * toward that limit.
   */
  public static String escapeHtml(String s, boolean wraplines){
     StringBuffer result= new StringBuffer();
     char c;

     // Set after an inserted wrap so that the next CR or LF from the input is dropped and a line
     // break is not doubled; only one character is dropped, so an input CRLF keeps its LF.
     boolean newlinesBeforeHere= false;
     int linecount=0;

     for (int i=0; i<s.length(); i++){
        switch (c=s.charAt(i)){
        case '<':
           result.append("&lt;");
           break;
        case '>':
           result.append("&gt;");
           break;
        case '"' :
           result.append("&quot;");
           break;
        case '&' :
           result.append("&amp;");
           break;

        case '\r':
        case '\n':
           // The decrement cancels the increment at the loop's end, so a dropped line break does
           // not count toward the line length.
           if (newlinesBeforeHere){
              newlinesBeforeHere=false;
              linecount--;
           } else {
              result.append(c);
              linecount=0;
           }
           break;
        // At the start of the string, 82 non-space characters make linecount 82, so the following
        // space passes the "> 81" test and becomes CRLF.
        case ' ':
             // wrap long lines at the next space
             if (linecount>81 && wraplines){
               result.append("\r\n");
               newlinesBeforeHere=true;
               linecount=0;
             } else {
               result.append(c);
             }
           break;
        default:
           result.append(c);
           break;
       }
       linecount++;
    }
    return result.toString();
  }

  /**
   * Opens the named folder read-only, fetches the message by its 1-based number and, only when its
   * content is a Multipart, streams the body part whose 0-based index is in "part". A
   * non-multipart message or any MessagingException leaves the response empty.
   */
  private void writeAttachment(ServletOutputStream out, HttpServletRequest req, 
     HttpServletResponse res)
     throws java.io.IOException
  {

    Folder folder = null;
    
    try {
      Store store;
      HttpSession session = req.getSession(true);

      store = (Store) session.getValue("ssMail.store");
      // The folder is taken from the store root by name, as listed by writeFolders.
      folder = store.getFolder(req.getParameterValues("folder")[0]);

      if (!folder.isOpen()) folder.open(Folder.READ_ONLY);

      int messageId = Integer.parseInt(req.getParameterValues("message_id")[0]);
      Message message = folder.getMessage(messageId);
      Object content = message.getContent();

      if (content instanceof Multipart) {

	  Multipart mp = (Multipart) content;
          // "part" is the loop index writeMessage put into the link, so it matches getBodyPart's
          // 0-based numbering.
          int i = Integer.parseInt(req.getParameterValues("part")[0]);
          BodyPart bp = mp.getBodyPart(i);
          // contentTypeFor corrects the part's declared type from its file name, so a ".gif" sent
          // as application/octet-stream is served as image/gif.
          res.setContentType(contentTypeFor(bp.getFileName(), bp.getContentType()));
          // a sender's html is shown sandboxed, without the reader's session
          if (res.getContentType().toLowerCase().startsWith("text/html")) res.setHeader("Content-Security-Policy", "sandbox");
          Object attachmentContent = bp.getContent();

          // the part may be a stream, a string or a whole message
          if (attachmentContent instanceof InputStream) {
              // The part is copied in 2048-byte chunks, so a large attachment is not held in
              // memory all at once.
              byte buf[] = new byte[2048];
              int bytesRead;

              InputStream in = (InputStream)attachmentContent;
              while ((bytesRead = in.read(buf)) != -1) {
                  out.write(buf, 0, bytesRead);
              }
          } else if (attachmentContent instanceof String) { 
                // Text parts decoded by JavaMail arrive as String and are printed as is.
                out.print((String) attachmentContent);
          } else if (attachmentContent instanceof Message) { 
                ((Message)attachmentContent).writeTo(out);
          }

      } 
    } catch (FolderNotFoundException e){
    } catch (MessagingException e) {
    } finally {
      // Closing with false expunges nothing; the folder was opened read-only and only read from.
      try {
        if (folder != null && folder.isOpen()) folder.close(false);
      } catch (MessagingException e) {}
    }

  }

  /**
   * Without a file name the advised type is returned unchanged, parameters and case included.
   * Otherwise the type before the first ";" is kept, and known extensions replace it. For example,
   * "Photo.JPEG" sent as "application/octet-stream; name=Photo.JPEG" yields "image/jpg", while
   * "report.pdf" with "application/pdf; name=report.pdf" yields "application/pdf".
   */
  private static String contentTypeFor(String originalFilename, String adviseContentType){
     // the problem is that the content type may be bogus
     // have to go by file extensions
     // only override what we know about

     if (originalFilename == null) return adviseContentType;

     // For "text/plain; charset=us-ascii" the first token is "text/plain".
     String firstToken = new StringTokenizer(adviseContentType, ";").nextToken();

     // Any advised type containing the text "conversions" skips the extension check and keeps its
     // own first token.
     if (adviseContentType.indexOf("conversions") != -1) return firstToken.toLowerCase();

     // Lowercasing the name lets ".JPG" and ".jpg" match the same extension tests.
     String temp = originalFilename.toLowerCase();

     if (temp.endsWith(".html") || temp.endsWith(".htm")){
        firstToken= "text/html";
     } else if (temp.endsWith(".jpg") || temp.endsWith(".jpeg") || temp.endsWith(".jpe")){
        firstToken= "image/jpg";
     } else if (temp.endsWith(".gif")){
        firstToken= "image/gif";
     } else if (temp.endsWith(".txt")){
        firstToken= "text/plain";
     }

     return firstToken.toLowerCase();

  }

  private void writeFolders(ServletOutputStream out, HttpServletRequest req, String line)
    throws java.io.IOException
  {

    try {
      HttpSession session = req.getSession(true);
      Store store;

      String template = line;
      store = (Store) session.getValue("ssMail.store");

      // Folders are taken from the store root, which is also where moveMessages finds and creates
      // them.
      Folder defaultFolder = store.getDefaultFolder();

      // first list inbox
      Folder inbox = defaultFolder.getFolder(INBOX_FOLDER);

      // list() returns only the direct children of the root.
      Folder [] folders = defaultFolder.list();

      // Inbox is printed first only when the server reports that it exists.
      if (inbox != null && inbox.exists()) {
        String temp = substitutePattern(ssMail.folderPattern,inbox.getName(), template);
        String count = new Integer(inbox.getMessageCount()).toString();
        temp= substitutePattern(countPattern, count, temp);
        temp= substitutePattern(servletUrlPattern, HttpUtils.getRequestURL(req).toString(), temp);
        out.println(temp);
      }

      for (int i =0; i < folders.length; i++){
        template= line;
        // The HOLDS_MESSAGES bit excludes folders that can hold only other folders; Inbox is
        // skipped here because it was already printed above.
        if ((folders[i].getType() & Folder.HOLDS_MESSAGES) != 0 && !folders[i].getName().equalsIgnoreCase(INBOX_FOLDER)) {
          // report on the number of messages
          String temp= substitutePattern(folderPattern,folders[i].getName(), template);
          String count = new Integer(folders[i].getMessageCount()).toString();
          temp= substitutePattern(ssMail.countPattern, count, temp);
          temp= substitutePattern(servletUrlPattern, HttpUtils.getRequestURL(req).toString(), temp);
          out.println(temp);
        } 
      }

    } catch (FolderNotFoundException e){
    } catch (MessagingException e){
    }

  }

  /**
   * line is the template for one message row; each message fills from, folder, subject,
   * message_id, date and servlet_url. The folder is opened read-only and closed in finally without
   * expunging.
   */
  private void writeMessages(ServletOutputStream out, HttpServletRequest req, String line)
    throws java.io.IOException
  {

    Folder folder = null;

    try {

      HttpSession session = req.getSession(true);
      Store store;

      store = (Store) session.getValue("ssMail.store");
      folder = store.getFolder(req.getParameterValues("folder")[0]);

      if (!folder.isOpen()) folder.open(Folder.READ_ONLY);

      Message[] messages = folder.getMessages();

      String template = "";
      for (int i =0; i < messages.length; i++){
        template= line;
        String folderName = folder.getName();
        // Only the first From address is shown, escaped because it may contain < and >.
        String from = escapeHtml(messages[i].getFrom()[0].toString(), false);
        String subject = messages[i].getSubject();
        if (subject != null) subject = escapeHtml(subject, false);
        // JavaMail message numbers start at 1, so row i links to message i+1, the number that
        // folder.getMessage expects in writeMessage, writeAttachment and writeComposeForm.
        String messageId = new Integer(i+1).toString();
        String sentDate = messages[i].getSentDate().toString();

        String temp= substitutePattern(fromPattern, from, template);
        temp= substitutePattern(folderPattern, folderName, temp);
        temp= substitutePattern(subjectPattern, subject, temp);
        temp= substitutePattern(messageIdPattern, messageId, temp);
        temp= substitutePattern(datePattern, sentDate, temp);
        temp= substitutePattern(servletUrlPattern, HttpUtils.getRequestURL(req).toString(), temp);

        out.println(temp);
      }

    } catch (FolderNotFoundException e) {
    } catch (MessagingException e) {
    } finally {

     // Closing here also covers the MessagingException paths, so the read-only folder is not left
     // open.
     try {
       if (folder != null && folder.isOpen()) folder.close(false);
     } catch (MessagingException e) {}
    }

  }

  /**
   * Builds "&name=value" for every parameter that has exactly one value, URL-encoded and trimmed.
   * action and frames are left out, since writeCompose puts its own action in front. For example,
   * action=REPLY&frames=1&folder=Inbox&message_id=3 yields "&folder=Inbox&message_id=3", in
   * whatever order getParameterNames returns.
   */
  private String otherParams(HttpServletRequest req){
    StringBuffer result = new StringBuffer();

    Enumeration attributes = req.getParameterNames();
    String aname;

    String [] values = null;

    while (attributes.hasMoreElements()){
      aname = (String) attributes.nextElement();

       // Repeated parameters, such as several message_id checkboxes, are dropped entirely, not
       // just truncated to their first value.
       if ((values=req.getParameterValues(aname)) != null && values.length == 1) {
          String value = values[0].trim();
          if (!aname.trim().equalsIgnoreCase("frames") && !aname.trim().equalsIgnoreCase("action"))
             result.append(new StringBuffer("&").append(URLEncoder.encode(aname)).append("=").append(URLEncoder.encode(value)).toString());
       }
    }
    return result.toString();
  }

  public String getServletInfo() {

    return "Acme Software's ssMail";

  }

  /**
   * Needs the PROPERTIES_FILE init parameter; without it, or when the file cannot be read, init
   * throws ServletException and the servlet does not start. It then fills every static setting and
   * compiles the tag patterns that all requests share.
   */
  public void init(ServletConfig config) throws ServletException {
    super.init(config);

    StringBuffer error = new StringBuffer();
    error.append("PROPERTIES_FILE must be specified in the servlets.properties file.\n");
    error.append("Add the following lines:\n");
    error.append("    servlet.ssMail.code=ssMail\n");
    error.append("    servlet.ssMail.initArgs=PROPERTIES_FILE=/opt/ssMail/ssMail.properties\n");
    error.append("Setting PROPERTIES_FILE to the location of your ssMail.properties file");

    propertiesFile = config.getInitParameter("PROPERTIES_FILE");

    if (propertiesFile == null) {
      throw new ServletException(error.toString());
    }

    File f = new File(propertiesFile);
    Properties p = new Properties();

    InputStream is;
    try {
      is = new FileInputStream(f);
      // Any exception while opening or loading the file is reported as a ServletException naming
      // the file.
      p.load(is);
    } catch (Exception e) {
        throw new ServletException(new StringBuffer(propertiesFile).append(": Error reading file").toString());
    }

    domain = (String) p.get("DOMAIN");
    mailServer = (String) p.get("MAIL_SERVER");
    imapServer = (String) p.get("IMAP_SERVER");
    smtpServer = (String) p.get("SMTP_SERVER");
    licenseKey = (String) p.get("LICENSE_KEY");
    ssHome = (String) p.get("SS_HOME");

    String temp = (String) p.get("MAX_ATTACHMENT_SIZE");

    // A value that is not an integer makes parseInt throw NumberFormatException out of init.
    if (temp != null) {
      maxAttachmentSize = Integer.parseInt(temp);
    }

    // String.valueOf turns a missing SS_HOME into the literal path "null/html" instead of
    // throwing, so the error shows up later when a template is opened.
    htmlDir = new StringBuffer(String.valueOf(ssHome)).append("/html").toString();
    indexPage = new StringBuffer(htmlDir).append("/static/index.html").toString();

    attachmentsTemplate = new StringBuffer(htmlDir).append("/attachments.tmpl").toString();
    logoutTemplate = new StringBuffer(htmlDir).append("/logout.tmpl").toString();
    registerTemplate = new StringBuffer(htmlDir).append("/register.tmpl").toString();
    listFoldersTemplate = new StringBuffer(htmlDir).append("/listFolders.tmpl").toString();
    composeMessageTemplate = new StringBuffer(htmlDir).append("/composeMessage.tmpl").toString();
    composeFrameSetTemplate = new StringBuffer(htmlDir).append("/composeFrameSet.tmpl").toString();
    listMessagesTemplate = new StringBuffer(htmlDir).append("/listMessages.tmpl").toString();
    showMessageTemplate = new StringBuffer(htmlDir).append("/showMessage.tmpl").toString();
    deleteMessageTemplate= new StringBuffer(htmlDir).append("/deleteMessage.tmpl").toString();
    saveMessageTemplate = new StringBuffer(htmlDir).append("/saveMessage.tmpl").toString();
    saveMessageFormTemplate = new StringBuffer(htmlDir).append("/saveMessageForm.tmpl").toString();
    sendMessageTemplate= new StringBuffer(htmlDir).append("/sendMessage.tmpl").toString();

    Perl5Compiler pc = new Perl5Compiler();
    // READ_ONLY_MASK compiles patterns that the library lets several matchers use at once, which
    // these static patterns need because requests run concurrently; CASE_INSENSITIVE_MASK lets
    // "<@Folder>" match too.
    int options = Perl5Compiler.READ_ONLY_MASK | Perl5Compiler.CASE_INSENSITIVE_MASK; // read-only, case-insensitive patterns
    try {
       // The capture group gives writeTemplate the tag name, for example "folders" from
       // "<@folders>".
       ssMail.tagOpenPattern    = pc.compile("<@(\\w+)>", options);
       // Matches any closing tag name, which is what makes writeTemplate end a block at the first
       // closing tag.
       ssMail.blockClosePattern= pc.compile("</@\\w+>", options);
       ssMail.toPattern= pc.compile("<@to>", options);
       ssMail.ccPattern= pc.compile("<@cc>", options);
       ssMail.bccPattern= pc.compile("<@bcc>", options);
       ssMail.bodyPattern= pc.compile("<@body>", options);
       ssMail.loginPattern= pc.compile("<@login>", options);
       ssMail.actionPattern= pc.compile("<@action>", options);
       ssMail.countPattern= pc.compile("<@count>", options);
       ssMail.fromPattern= pc.compile("<@from>", options);
       ssMail.folderPattern= pc.compile("<@folder>", options);
       ssMail.subjectPattern= pc.compile("<@subject>", options);
       ssMail.messageIdPattern= pc.compile("<@message_id>", options);
       ssMail.recipientPattern= pc.compile("<@recipient>", options);
       ssMail.datePattern= pc.compile("<@date>", options);
       ssMail.servletUrlPattern= pc.compile("<@servlet_url>", options);
       ssMail.attachmentPattern= pc.compile("<@attachment>", options);
       ssMail.addressBookPattern= pc.compile("<@address_book>", options);
     } catch (MalformedPatternException e) {}

  }

  /**
   * Reads single-valued login and password, trimmed, and connects an IMAP store to MAIL_SERVER. It
   * returns true only when connect succeeds; failures are logged to stderr and return false
   * without touching the session.
   */
  boolean login(HttpSession session, HttpServletRequest req){

    boolean loggedIn = false;

    String [] values = null;

    String login = null;
    if ( ( (values=req.getParameterValues("login")) != null) && (values.length == 1)) {
       login = values[0].trim();
    }
 
    String password = null;
    if ( ( (values=req.getParameterValues("password")) != null) && (values.length == 1)) {
       password = values[0].trim();
    }

    Store store;
    Folder folder;

    try {

      // getDefaultInstance returns the same Session to every later caller in the JVM, so the SMTP
      // host set below applies to every user.
      Session mailSession = Session.getDefaultInstance(System.getProperties(), null);
      mailSession.getProperties().put("mail.smtp.host", smtpServer);

      store = mailSession.getStore("imap");
      // A missing or repeated login or password reaches connect as null.
      store.connect(mailServer, login, password);

      folder = store.getDefaultFolder();

      // The session values are stored only after a successful connect; isLoggedIn reads
      // "ssMail.store" and logout reads "ssMail.currentFolder".
      session.putValue("ssMail.store", store);
      session.putValue("ssMail.mailSession", mailSession);
      session.putValue("ssMail.login", login);
      session.putValue("ssMail.currentFolder", folder);
      loggedIn = true;

    } catch (MessagingException e) {
      System.err.println(e.toString());
    }

    return loggedIn;

 }

 /**
  * Closes the current folder, if it is open, and its store; otherwise it closes the stored store
  * directly. Then it removes every session value and invalidates the session. MessagingExceptions
  * are logged and cleanup continues anyway.
  */
 void logout(HttpSession session){

    try {

      // The folder saved at login is the store's default folder, so getStore() below reaches the
      // same store that login connected.
      Folder closeFolder = (Folder) session.getValue("ssMail.currentFolder");

      if (closeFolder != null) {
        if (closeFolder.isOpen()) closeFolder.close(false);
        closeFolder.getStore().close();
      } else {
        Store temp = (Store) session.getValue("ssMail.store");
        if (temp != null) temp.close();
      }


    } catch (MessagingException e) {
      System.err.println(e.toString());
    }

    // Values are removed before invalidate so the store and folders are released even if the
    // container keeps the session object around.
    String [] anames = session.getValueNames();

    for (int i=0; i< anames.length; i++) {
        session.removeValue(anames[i]);
    }

    session.invalidate();

 }

  public static void main(String[] args)
  {
  }

  /**
   * Copies the numbered messages from folderName to destFolderName, creating the destination as a
   * message folder if needed. The originals are then flagged DELETED and expunged when the source
   * closes. Returns true on success, or false for a blank destination or any MessagingException.
   */
  private boolean moveMessages(String folderName, String destFolderName, 
     Vector messageNumbers, HttpServletRequest req)
  {

    try {

      // A blank destination name is refused before the session or store is touched.
      if (destFolderName.trim().equals("")) return false; 

      HttpSession session = req.getSession(true);
      Store store;
      store = (Store) session.getValue("ssMail.store");

      Folder defaultFolder = store.getDefaultFolder();
      Folder folder = defaultFolder.getFolder(folderName);
      Folder destFolder = defaultFolder.getFolder(destFolderName);

      if (!destFolder.exists()) destFolder.create(Folder.HOLDS_MESSAGES);

      // Both folders are opened read-write, the source because its messages get flags and are
      // expunged.
      folder.open(Folder.READ_WRITE);
      destFolder.open(Folder.READ_WRITE);

      // Message numbers are parsed in the order given; for example {"3","5"} becomes {3, 5}.
      int[] tMessages = new int[messageNumbers.size()];

      for (int i=0; i< messageNumbers.size(); i++){
         tMessages[i] = Integer.parseInt((String) messageNumbers.elementAt(i));
      }

      Message[] messages= folder.getMessages(tMessages);

      // Copy comes before flagging, so if the copy throws, the originals are left unflagged in the
      // source folder.
      folder.copyMessages(messages, destFolder);
      Flags flags = new Flags(Flags.Flag.DELETED); 
      folder.setFlags(tMessages, flags, true);

      // close(true) expunges the flagged originals, which renumbers the messages that remain;
      // message_id values on pages shown earlier may then point at different messages.
      folder.close(true);
      destFolder.close(false);

      return true;

    } catch (FolderNotFoundException e){
    } catch (MessagingException e){
    }

    return false;

  }

  /** parseMultipart reads a multipart/form-data stream into a
   * Hashtable of the values contained in it.
   *<p>
   *
   * Each table member's value will be one of
   *<ul>
   * <li> a String[] (the values of a normal form field)
   * <li> a Hashtable of information on a file
   *</ul>
   * In the case of the Hashtable info on a file, the Hashtable has a
   * field named "content" whose value is a byte array of the content
   * of the file sent to us. The Hashtable has the other keys
   * "name", "filename" and "content-type", whose values are Strings, like:
   * <pre><code>
   * Hashtable originalFileInfo = (Hashtable) parseMultipart(boundary, in).get(fieldName);
   * String fileName = (String) originalFileInfo.get("filename");
   * String contentType = (String) originalFileInfo.get("content-type");
   * byte[] content = (byte[]) originalFileInfo.get("content");
   * </code></pre>
   * Parsing stops after the first file.
   *
   * @param boundary the MIME boundary from the request's content type
   * @param in  the ServletInputStream from req.getInputStream()
   * @return a Hashtable of the form fields and the file sent
   * @throws IllegalArgumentException if the stream is truncated before the
   * first boundary or is misformatted
   */
   private Hashtable parseMultipart(String boundary, ServletInputStream in)
     throws java.io.IOException
   {
      // readLine stops at 8192 bytes, so a longer line is read in several pieces, each handled as
      // a line of its own.
      int bufsize = 8192;
      Hashtable results= new Hashtable();

      // Both a part separator and the final "--boundary--" line start with this text, so one
      // prefix test detects either.
      String outerDelim = new StringBuffer("--").append(boundary).toString();   // this ends a part of the form

      // first check the first line
      byte[] buffer = new byte[bufsize];     
 
      // The body must begin with the delimiter; an empty stream or a different first line throws
      // IllegalArgumentException.
      int cbRead = in.readLine(buffer, 0, buffer.length);
      if (cbRead == -1) {
          throw new IllegalArgumentException("InputStream truncated");
      }
      String firstLine = new String(buffer,0,cbRead);
      if (!firstLine.startsWith(outerDelim)){
          throw new IllegalArgumentException(new StringBuffer("MIME boundary missing: ").append(firstLine).toString());
      }

      String name=null;
      String filename = null;
      String fileMime = null;

      // Each pass reads header lines until it finds a Content-Disposition line, then reads that
      // part's header and its content up to the next delimiter.
      while (true) {
        name=null;
        filename = null;
        fileMime = null;

        ByteArrayOutputStream contentbuffer = new ByteArrayOutputStream();
        String nextLine = null;
        String lowerCaseLine;
        cbRead = in.readLine(buffer, 0, buffer.length);

        // End of stream returns whatever fields have been collected so far.
        if (cbRead==-1){
          return results;
        }
        // Removing two bytes strips the CRLF, which assumes every header line ends with CRLF.
        nextLine = new String(buffer, 0, cbRead-2);
        lowerCaseLine = nextLine.toLowerCase();

        // Header lines that are not Content-Disposition, and the closing delimiter, are skipped by
        // going round the loop again.
        if (lowerCaseLine.startsWith("content-disposition")){
          int dispositionStart = lowerCaseLine.indexOf("content-disposition: ");
          int firstsemicolon = lowerCaseLine.indexOf(";");
          if (dispositionStart==-1 || firstsemicolon==-1) throw new IllegalArgumentException(new StringBuffer("Content Disposition line misformatted: ").append(nextLine).toString());
          int contDispNameEnds= firstsemicolon;
          // For "content-disposition: form-data; name=\"to\"" the text between the prefix and the
          // first ";" is "form-data".
          String contDisp = lowerCaseLine.substring(dispositionStart+("content-disposition: ").length(), contDispNameEnds);

          // we only handle the form-data case
          if (contDisp.equals("form-data")){

            // The name is searched for after the first semicolon and cut from the original-case
            // line, so `; name="attach"` gives "attach".
            int firstnamequote=lowerCaseLine.indexOf("name=\"", contDispNameEnds);
            int otherquote = lowerCaseLine.indexOf("\"", firstnamequote+7);

            if (firstnamequote==-1 || otherquote==-1) throw new IllegalArgumentException(new StringBuffer("Content Disposition line misformatted: ").append(nextLine).toString());

            name = nextLine.substring(firstnamequote+6, otherquote);

            // figure out if there's a filename
            // if so, that means that this is a file upload and
            // I need to check the mime type

            int filenameAttribute = lowerCaseLine.indexOf("filename=\"", otherquote+2);
            // A filename attribute makes the part a file; its value keeps its original case and
            // may contain the client's path, which handleUpload removes.
            int filenameClose = lowerCaseLine.indexOf("\"", filenameAttribute+"filename=\"".length());
            if ( !(filenameAttribute==-1 || filenameClose==-1) ){
              filename = nextLine.substring(filenameAttribute+"filename=\"".length(), filenameClose);
            }

              // The next line is either a Content-Type line, which files usually carry, followed
              // by a blank line, or the blank line that ends the part header.
              cbRead = in.readLine(buffer, 0, buffer.length);
              if (cbRead==-1) return results;
              nextLine = new String(buffer, 0, cbRead-2);
              lowerCaseLine = nextLine.toLowerCase();
              int mimeStart;

              if (lowerCaseLine.startsWith("content-type")){
                 // The type is the lowercased text after the first space, so "Content-Type:
                 // image/gif" gives "image/gif".
                 mimeStart = lowerCaseLine.indexOf(" ");

                 if (mimeStart==-1) throw new IllegalArgumentException(new StringBuffer("Content-Type line misformatted: ").append(nextLine).toString());
                 fileMime = lowerCaseLine.substring(mimeStart+1);
                 
                 cbRead = in.readLine(buffer, 0, buffer.length);
                 if (cbRead==-1) return results;
                 nextLine = new String(buffer, 0, cbRead-2);
                 if (nextLine.length() != 0) throw new IllegalArgumentException(new StringBuffer("Unexpected line in MIME" +
                    "part header: ").append(nextLine).toString());

              } else {

                // Without Content-Type, the line after the disposition must be blank or parsing
                // stops with IllegalArgumentException.
                if (nextLine.length() != 0) throw new IllegalArgumentException(new StringBuffer("Misformatted line following disposition: ").append(nextLine).toString());

              }

              // now, it may or may not be a file

              // the read-ahead buffer always holds the previous line, so
              // that the line before the boundary can be written without
              // its trailing \r\n
              boolean outerLast = false;
              // emptyContent stays true when the delimiter follows the header at once, so nothing
              // is written for that part.
              boolean emptyContent = true;

              byte[] readAhead = new byte[bufsize];
              int readAheadFill=0;

              cbRead = in.readLine(buffer, 0, buffer.length);
              if (cbRead==-1) return results;
              // A delimiter straight after the header means the part had no content at all.
              if (new String(buffer, 0, cbRead).startsWith(outerDelim)){ // never had the content
                outerLast=true;
              } else {
                System.arraycopy(buffer, 0, readAhead, 0, cbRead); // load readahead
                readAheadFill= cbRead;
                cbRead = in.readLine(buffer, 0, buffer.length); // read the next line
                if (cbRead==-1) return results;
                nextLine = new String(buffer, 0, cbRead);
                emptyContent = false;

                if (nextLine.startsWith(outerDelim)){
                  // the boundary ends this part
                  outerLast=true;
                } 
              }

              // Each pass writes the held line in full and then holds the newest one, so only the
              // line before the delimiter is ever trimmed.
              while (!outerLast){
                contentbuffer.write(readAhead, 0, readAheadFill);
                System.arraycopy(buffer, 0, readAhead, 0, cbRead); // load readahead
                readAheadFill= cbRead;
                
                cbRead = in.readLine(buffer, 0, buffer.length); // read the next line
                if (cbRead==-1) return results;
                nextLine = new String(buffer, 0, cbRead);

                if (nextLine.startsWith(outerDelim)){
                  // the boundary ends this part
                  outerLast=true;
                } 
              }

              // The held line loses its last two bytes, the CRLF that belongs to the delimiter;
              // content "hi\r\n" before the boundary is stored as "hi". A last line of two bytes
              // or fewer writes nothing.
              if (!emptyContent && readAheadFill>2) contentbuffer.write(readAhead, 0, readAheadFill-2);

              // An ordinary field is stored as a String[]; a repeated name gets its array copied
              // one element longer, so two "to" fields give {"a", "b"}.
              if (filename == null) {
                if(results.get(name)==null){
                   String[] values = new String[1];  
                   values[0]=contentbuffer.toString();
                   results.put(name, values);
                } else {
                   Object origObj= results.get(name);

                   String[] contentArray; 

                   if (origObj instanceof String[]) {
                      contentArray = (String []) origObj;
                      String[] tempContentArray = new String[contentArray.length+1];
                      System.arraycopy(contentArray, 0, tempContentArray, 0, contentArray.length);
                      tempContentArray[contentArray.length]= contentbuffer.toString();
                      results.put(name, tempContentArray);
                   } else {
                     throw new IllegalArgumentException("failure in parseMulti hashtable building code");
                     
                   }
                }
              } else {
                // The file's table holds name, filename, content-type (application/octet-stream
                // when none was sent) and the raw content bytes.
                Hashtable fileInfo = new Hashtable(4);
                fileInfo.put("name",name);

                fileInfo.put("filename", filename);
                if (fileMime==null) fileMime="application/octet-stream";
                fileInfo.put("content-type",fileMime);
                fileInfo.put("content", contentbuffer.toByteArray());

                // Returning here means fields and files placed after the first file in the body
                // are never read.
                results.put(name, fileInfo);
                // only one file is taken, so we are done now
                return results;
              }
          } else {
            // Only form-data dispositions are accepted; any other kind stops parsing with
            // IllegalArgumentException.
            throw new IllegalArgumentException(new StringBuffer("Content Disposition of ").append(contDisp).append(" is not supported").toString());
          }
        }
      }
  }

  private void showAttachments(ServletOutputStream out, HttpServletRequest req)
     throws java.io.IOException
  {

    writeTemplate(out, req, ssMail.attachmentsTemplate);
    
  }

  private void writeCompose(ServletOutputStream out, HttpServletRequest req, String action)
     throws java.io.IOException 
  {
    StringBuffer html = new StringBuffer();

    // The reader is closed only after the whole file has been read into the buffer.
    BufferedReader in = new BufferedReader(new FileReader(new File(composeFrameSetTemplate)));
    String line;

    while ((line = in.readLine()) != null){
      html.append(new StringBuffer(line).append("\n").toString());
    }

    in.close();

    String html2 = html.toString();

    html2 = substitutePattern(ssMail.actionPattern, action + otherParams(req), html2);
    html2 = substitutePattern(ssMail.servletUrlPattern,  HttpUtils.getRequestURL(req).toString(), html2);
    
    out.println(html2);

  }

  /**
   * Prefills the compose form. COMPOSE only sets From; REPLY, REPLY_ALL and FORWARD also load the
   * message named by folder and message_id to fill the subject, recipients and quoted body, and
   * FORWARD stores its non-text parts for sendMessage. The whole template is read as one string,
   * so multi-line substitutions such as the body work.
   */
  private void writeComposeForm(ServletOutputStream out, HttpServletRequest req, String action)
     throws java.io.IOException 
  {

    StringBuffer template = new StringBuffer();

    BufferedReader in = new BufferedReader(new FileReader(new File(composeMessageTemplate)));
    String line;
    while ((line = in.readLine()) != null){
      template.append(new StringBuffer(line).append("\n").toString());
    }
    in.close();

    String templateString = template.toString();

    String to="";
    String from = "";
    String cc="";
    String bcc="";
    String folder = "";
    String subject = "";
    String body = "";
    String addressBook = "";

    HttpSession session = req.getSession(true);

    String login = (String) session.getValue("ssMail.login");
    session.removeValue("ssMail.attachments"); // this could be left-over from another session - remove now

    // String.valueOf means a missing login gives "null@" plus the domain rather than throwing.
    from = new StringBuffer(String.valueOf(login)).append("@").append(domain).toString();

    // Only the reply and forward actions read a source message; the comparison ignores case.
    if (!action.equalsIgnoreCase(COMPOSE_ACTION)){

      try {


        // Each body line of a reply is prefixed with "> "; a forward uses no prefix and wraps the
        // text in begin and end markers instead.
        String quoteLevel = "> ";
        String headerString= "";
        String footerString = "";
        Store store;
        Folder messagesFolder;

        store = (Store) session.getValue("ssMail.store");
        messagesFolder = store.getFolder(req.getParameterValues("folder")[0]);

        if (!messagesFolder.isOpen()) messagesFolder.open(Folder.READ_ONLY);

        int messageId = Integer.parseInt(req.getParameterValues("message_id")[0]);
        Message message = messagesFolder.getMessage(messageId);
        if (message.getSubject() != null) subject = message.getSubject().trim();

        if (action.equalsIgnoreCase(FORWARD_ACTION)){
          // The prefix is added unless the subject already starts with it exactly, so "Re: lunch"
          // stays as is while "RE: lunch" becomes "Re: RE: lunch".
          if (!subject.startsWith("Fwd:")) subject = new StringBuffer("Fwd: ").append(subject).toString();

          quoteLevel = "";
          headerString = "----- Begin Included Message -----\n\n";
          footerString = "\n----- End Included Message -----\n";
        } else {
          if (!subject.startsWith("Re:")) subject = new StringBuffer("Re: ").append(subject).toString();

          // The To field is filled from the message's Reply-To addresses, rendered by
          // addressesToString.
          String replyTo = addressesToString(message.getReplyTo());

          if (replyTo == null) to = addressesToString(message.getFrom());
          else to = replyTo;

          // Reply-all puts the original To and Cc recipients into Cc, joined by a space, which
          // includes the user's own address if it was among them; Bcc comes from any Bcc header on
          // the stored message.
          if (action.equalsIgnoreCase(REPLY_ALL_ACTION)) {
            cc = addressesToString(message.getRecipients(Message.RecipientType.TO));
            Address [] addresses = message.getRecipients(Message.RecipientType.CC);
            cc = new StringBuffer(cc).append(" ").append(addressesToString(addresses)).toString();
            
            bcc = addressesToString(message.getRecipients(Message.RecipientType.BCC));
          }
        }

        body = headerString;

        Object content = message.getContent();
        Multipart mp= null;

        // Multipart content is walked part by part: the first text/plain part becomes the quoted
        // body and, for FORWARD only, every other part is collected for resending.
        if (content instanceof Multipart) {

            mp = new MimeMultipart();
            Multipart bpsource = (Multipart)content;

            for (int j=0; j < bpsource.getCount(); j++) {
               BodyPart bp = bpsource.getBodyPart(j);

               // The test "body still equals the header" means no text has been added yet; an
               // empty first text part therefore lets a later text/plain part be taken as well.
               if (bp.isMimeType("text/plain") && body.equals(headerString)) {
                  body = new StringBuffer(body).append((String)bp.getContent()).toString();
               } else if (action.equalsIgnoreCase(ssMail.FORWARD_ACTION)){
                  // The forwarded part still belongs to the source message, which is why its
                  // folder is saved below and reopened by sendMessage before sending.
                  mp.addBodyPart(bp);
               }
            }

        }  else if (content instanceof String) {
           body = new StringBuffer(body).append((String)content).toString();
        }

        body = new StringBuffer(body).append(footerString).toString();

        // The multiline "^" matches at each line start, so "hi\nbye" becomes "> hi\n> bye"; with
        // the empty forward prefix the text is unchanged.
        if (body != null) body = regexReplace("^", quoteLevel, body, true);

        // The folder is closed here and reopened in sendMessage, because the forwarded parts load
        // their content from it only when the mail is built.
        messagesFolder.close(false);

        // Parts are stored only when at least one was collected, so a plain reply leaves
        // "ssMail.attachments" empty after the removal above.
        if (mp != null && mp.getCount() > 0) {
          session.putValue("ssMail.attachments", mp);
          session.putValue("ssMail.attachmentsFolder", messagesFolder);
        }

      } catch (FolderNotFoundException e) {
      } catch (MessagingException e) {
      }
    }

    // Any MessagingException above leaves the fields as they were at that point, and the form is
    // still written with them.
    templateString = substitutePattern(ssMail.actionPattern, action,  templateString);
    templateString = substitutePattern(fromPattern, from,  templateString);
    templateString = substitutePattern(toPattern, escapeHtml(to, false),  templateString);
    templateString = substitutePattern(ccPattern, escapeHtml(cc, false),  templateString);
    templateString = substitutePattern(bccPattern, escapeHtml(bcc, false),  templateString);

    templateString = substitutePattern(ssMail.subjectPattern, escapeHtml(subject, false), templateString);
    // Whitespace before <@body> is removed so a prefilled textarea does not start with the
    // template's indentation.
    templateString= substitutePattern("\\s+<@body>", "<@body>", templateString);
    // The body is escaped, so the quote prefix "> " appears in the HTML as "&gt; ".
    templateString = substitutePattern(ssMail.bodyPattern, escapeHtml(body, false), templateString);
    // The address book is always substituted as the empty string here.
    templateString = substitutePattern(ssMail.addressBookPattern, addressBook, templateString);
    
    templateString = substitutePattern(ssMail.servletUrlPattern,  HttpUtils.getRequestURL(req).toString(), templateString);

    out.println(templateString);
    
  }

  /**
   * The message is escaped once here and used in both the title and the h1, so callers pass raw
   * text such as exception messages.
   */
  private void writeErrorPage(ServletOutputStream out, String errorMessage) 
     throws java.io.IOException
  {
    errorMessage = escapeHtml(errorMessage, false);
    writeHeader(out, errorMessage);
    out.println(new StringBuffer("<h1>").append(errorMessage).append("</h1>").toString());
    writeFooter(out);

  }

  private void listFolders(ServletOutputStream out, HttpServletRequest req)
     throws java.io.IOException
  {

    writeTemplate(out, req, ssMail.listFoldersTemplate);
  }

  private void writeFooter(ServletOutputStream out)
     throws java.io.IOException
  {

    out.println("</body></html>");
    
  }

  private void writeNothing(ServletOutputStream out)
     throws java.io.IOException
  {

  }


  /**
   * The title is written as given; writeErrorPage passes it in already escaped.
   */
  private void writeHeader(ServletOutputStream out, String title)
     throws java.io.IOException
  {

    out.println("<html>");
    out.println(new StringBuffer("<head><title>").append(title).append("</title></head>").toString());
    out.println("<body bgcolor=#FFFFFF>");
    
  }

  private void showIndex(ServletOutputStream out, HttpServletRequest req)
     throws java.io.IOException
  {

    writeTemplate(out, req, ssMail.indexPage);
    
  }

  private void showLogout(ServletOutputStream out, HttpServletRequest req)
     throws java.io.IOException
  {

    writeTemplate(out, req, ssMail.logoutTemplate);

  }

  private void listMessages(ServletOutputStream out, HttpServletRequest req)
     throws java.io.IOException
  {

    writeTemplate(out, req, ssMail.listMessagesTemplate);

  }

  private void showRegister(ServletOutputStream out, HttpServletRequest req)
     throws java.io.IOException
  {

    writeTemplate(out, req, ssMail.registerTemplate);
    
  }

  private void showMessage(ServletOutputStream out, HttpServletRequest req)
     throws java.io.IOException
  {

    writeTemplate(out, req, ssMail.showMessageTemplate);

  }

  private static void writeNothingWithRequest(ServletOutputStream out, HttpServletRequest req)
     throws java.io.IOException
  {

  }

  /**
   * Case-insensitive and without multiline mode, so "^" would match only at the start of the whole
   * text.
   */
  private String substitutePattern(String re, String str, String line){
    return regexReplace(re, str, line, false);
  }

  /**
   * Compiles the pattern text on every call, unlike the static patterns from init. It returns null
   * when the text is not a valid expression.
   */
  private String regexReplace(String re, String str, String line, boolean multilineP)
  {
    Pattern pattern;

    Perl5Compiler pc = new Perl5Compiler();
    int options;

    try {

      // case-insensitive; multiline lets ^ match at the start of every line
      if (multilineP) {
        options = Perl5Compiler.CASE_INSENSITIVE_MASK | Perl5Compiler.MULTILINE_MASK;
      } else {
        options = Perl5Compiler.CASE_INSENSITIVE_MASK;
      }

      // The compiled pattern is used once and discarded.
      pattern = pc.compile(re, options);
      return substitutePattern(pattern, str, line);
    } catch (MalformedPatternException e){}
    return null;

  }

  /**
   * Replaces every match in line, not just the first; a new Perl5Matcher is made on each call
   * because a matcher keeps the state of its last match.
   */
  private String substitutePattern(Pattern pattern, String str, String line){
    Perl5Matcher pm = new Perl5Matcher();
    if (str == null) str = ""; // no subject or no file name: the tag stands for nothing
    // the replacement is used literally, without $ interpolation
    return Util.substitute(pm, pattern, new Perl5Substitution(str, Perl5Substitution.INTERPOLATE_NONE), line,  Util.SUBSTITUTE_ALL);
  }

  /**
   * Moves the messages listed in message_id from folder to newfolder. Without newfolder it shows
   * the save form instead, with message_id and folder filled in, so that form can post back with a
   * destination. Each parameter must have exactly one value to count.
   */
  private void saveMessage(ServletOutputStream out, HttpServletRequest req)
     throws java.io.IOException
  {

    String messageIdStr = null;
    String [] values = null;

    if ( ((values=req.getParameterValues("message_id")) != null) && (values.length == 1)) {
       messageIdStr = values[0].trim();
    }

    String folderName = null;
    if ( ((values=req.getParameterValues("folder")) != null) && (values.length == 1)) {
      folderName = values[0].trim();
    }

    String destFolderName = null;
    if ( ((values=req.getParameterValues("newfolder")) != null) && (values.length == 1)) {
      destFolderName = values[0].trim();
    }
    
    // A missing message list or folder stops with an error before the form or the move.
    if (messageIdStr == null || messageIdStr.equals("")) {
       writeErrorPage(out, "No Messages Selected");
       return;
    }
 
    if (folderName == null || folderName.equals("")) {
       writeErrorPage(out, "No Folder Selected");
       return;
    }

    if (destFolderName == null || destFolderName.equals("")) {
      String template = "";
      // The form template is read whole so its tags can appear on any line.
      BufferedReader in = new BufferedReader(new FileReader(new File(saveMessageFormTemplate)));
      String line;
      while ((line = in.readLine()) != null){
        template = new StringBuffer(template).append(line).append("\n").toString();
      }
      in.close();

      String temp= substitutePattern(messageIdPattern, escapeHtml(messageIdStr, false), template);
      temp = substitutePattern(folderPattern, escapeHtml(folderName, false), temp);
      temp= substitutePattern(servletUrlPattern, HttpUtils.getRequestURL(req).toString(), temp);
      out.println(temp);
      return;
    }

    // Moving to the same folder, compared ignoring case, is refused, because the copy followed by
    // the expunge would leave that folder unchanged.
    if (folderName.equalsIgnoreCase(destFolderName) ){
      writeErrorPage(out, "Folders same");
      return;
    }

    Perl5Compiler pc = new Perl5Compiler();
    Perl5Matcher pm = new Perl5Matcher();

    Pattern pattern = null;

    try {
      // The separator pattern is compiled without options; a comma is matched the same either way.
      pattern =  pc.compile(",");
    } catch (MalformedPatternException e) {}

    // The comma-separated list splits into Strings, so "3,5,8" becomes ["3", "5", "8"] for
    // moveMessages to parse.
    Vector messageIds = Util.split(pm, pattern, messageIdStr);
    boolean didSave= moveMessages(folderName, destFolderName, messageIds, req);

    if (didSave) {
      writeTemplate(out, req, ssMail.saveMessageTemplate);
    } else {
      writeErrorPage(out, "Save Failed");
    }

  }

  /**
   * Writes a complete error page straight to the response, with the message inserted as given;
   * handleUpload passes only fixed texts.
   */
  private void writeUploadFailure (HttpServletResponse res, String message) throws IOException {

     ServletOutputStream out = res.getOutputStream();

      out.println("<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 3.2 Final//EN\">\n");
      out.println("<HTML>");
      out.println("<HEAD>");
      out.println("<TITLE> Upload Failure </TITLE>");
      out.println("</HEAD>\n");
      out.println("<BODY>");
      out.println("<H2>The upload failed, due to:</H2>");
      out.println(message);
      out.println("<BR>You may wish to inform the system administrator.");
      out.println("</BODY>");
      out.println("</HTML>");

  }

  /**
   * Builds a message from the form's to, from, cc, subject and body and sends it through the SMTP
   * host set at login. When "ssMail.attachments" holds parts, the text becomes the first part and
   * those parts follow. On success the send template is shown and the compose state is cleared
   * from the session.
   */
  private void sendMessage(ServletOutputStream out, HttpServletRequest req) 
     throws java.io.IOException
  {

    HttpSession session = req.getSession(true);
    Message message;
    // A message kept in the session under "ssMail.outboundMessage" is reused; otherwise a new
    // MimeMessage is made on the mail session stored at login.
    message= (Message) session.getValue("ssMail.outboundMessage");

    if (message == null) message = new MimeMessage((Session) session.getValue("ssMail.mailSession"));

    // body and subject take the first value; each of these form fields must be present.
    String body =  req.getParameterValues("body")[0];
    String subject =  req.getParameterValues("subject")[0];

    InternetAddress [] recipients=null;
    InternetAddress [] fromAddr=null;
    InternetAddress [] recipientsCC=null;

    try {
      // Parsing with strict false accepts comma-separated lists, and an empty cc field gives an
      // empty array rather than an error.
      recipients= InternetAddress.parse(req.getParameterValues("to")[0], false);
      fromAddr= InternetAddress.parse(req.getParameterValues("from")[0], false);
      recipientsCC= InternetAddress.parse(req.getParameterValues("cc")[0], false);
    } catch (AddressException e){
      System.err.println(e.toString());
      writeErrorPage(out, new StringBuffer("Exception sending mail: ").append(e.toString()).toString());
      return;
    }

    try {

        message.setSubject(subject);
        // Only the first From address is used.
        message.setFrom(fromAddr[0]);
        message.addRecipients(Message.RecipientType.TO, recipients);
        message.addRecipients(Message.RecipientType.CC, recipientsCC);
        message.setSubject(subject);

        Multipart mp = (Multipart) session.getValue("ssMail.attachments");
        
        if (mp != null) {
          // An empty Multipart is treated like no attachments, so the body is sent as plain text.
          if (mp.getCount() > 0) {
             Multipart mpbody = new MimeMultipart();  // the text followed by the attachments
             // The typed text goes first as a text/plain part so readers show it as the message
             // body.
             MimeBodyPart bp = new MimeBodyPart();
             bp.setContent(body, "text/plain");
             mpbody.addBodyPart(bp);

             for (int i=0; i<mp.getCount(); i++){
                 mpbody.addBodyPart(mp.getBodyPart(i));
             }

             message.setContent(mpbody);
          } else  message.setText(body); 
        }  else message.setText(body); 

         // parts of a forwarded message need their source folder open

         Folder attachmentsFolder = (Folder) session.getValue("ssMail.attachmentsFolder");
         // The folder saved by a forward is reopened read-only so the copied parts can read their
         // content during send.
         if (attachmentsFolder != null) {
           if (!attachmentsFolder.isOpen()) attachmentsFolder.open(Folder.READ_ONLY);
         }

        // Transport.send uses the mail.smtp.host property put into the session at login.
        Transport.send(message);

        // clean up

       if (attachmentsFolder != null && attachmentsFolder.isOpen()) {
          // The forward folder is closed and forgotten only after a successful send; a failed send
          // returns early and leaves it in the session.
          attachmentsFolder.close(false);
          session.removeValue("ssMail.attachmentsFolder");
       }


    } catch (SendFailedException e) {
      // SendFailedException is caught before MessagingException because it is a subclass; both
      // lead to the same error page.
      writeErrorPage(out, new StringBuffer("Exception sending mail: ").append(e.toString()).toString());
      return;
    } catch (MessagingException e) {
      writeErrorPage(out, new StringBuffer("Exception sending mail: ").append(e.toString()).toString());
      return;
    } 

    StringBuffer template = new StringBuffer();

    BufferedReader in = new BufferedReader(new FileReader(new File(sendMessageTemplate)));
    String line;
    while ((line = in.readLine()) != null){
      template.append(new StringBuffer(line).append("\n").toString());
    }
    in.close();

    String templateString = template.toString();

    // <@recipient> shows only the first To address, escaped.
    templateString = substitutePattern(recipientPattern, escapeHtml(recipients[0].toString(), false),
            templateString);

    out.println(templateString);

    // The compose state is cleared only after success, so uploaded files remain for a retry after
    // a failed send.
    session.removeValue("ssMail.outboundMessage");
    session.removeValue("ssMail.attachments");
    
  }

  private void writeAttachments(ServletOutputStream out, HttpServletRequest req, String line)
     throws java.io.IOException
  {

    HttpSession session = req.getSession(true);
    Multipart mp = (Multipart) session.getValue("ssMail.attachments");

    if (mp != null) {

      try {

        int count = mp.getCount();
    
        // The count is read once, so the loop runs over the parts present when the page was built.
        for (int i = 0; i<count; i++) {
          String template= line; // string
          BodyPart bp = mp.getBodyPart(i);
          String name = bp.getFileName();
          if (name != null) name = escapeHtml(name, false);
          String temp = substitutePattern(attachmentPattern, name, template);
          out.println(temp);
        }

      } catch (MessagingException e){
      }

    }

  }

  /**
   * Expands the message block once for the message named by folder and message_id: the first From,
   * the first recipient, subject, sent date and a body in HTML. A plain String body is escaped
   * inside pre, and content of any other type leaves the body empty. The folder is opened
   * read-only and closed in finally.
   */
  private void writeMessage(ServletOutputStream out, HttpServletRequest req, String line)
     throws java.io.IOException
  {

    String body = null;
    HttpSession session = req.getSession(true);

    Folder folder = null;

    try {
      Store store;

      store = (Store) session.getValue("ssMail.store");
      folder = store.getFolder(req.getParameterValues("folder")[0]);

      if (!folder.isOpen()) folder.open(Folder.READ_ONLY);

      int messageId = Integer.parseInt(req.getParameterValues("message_id")[0]);

      Message message = folder.getMessage(messageId);
      Object content = "";
      body = "";
      String template = line;
      String from = escapeHtml(message.getFrom()[0].toString(), false);

      String temp= substitutePattern(fromPattern, from, template);
      // getAllRecipients lists To before Cc, so this is the first To address when there is one.
      String to = escapeHtml(message.getAllRecipients()[0].toString(), false);
      temp= substitutePattern(toPattern, to, temp);
      String subject = message.getSubject();
      if (subject != null) subject = escapeHtml(subject, false);
      temp= substitutePattern(subjectPattern, subject, temp);
      String sentDate = message.getSentDate().toString();
      temp= substitutePattern(datePattern, sentDate, temp);

      content = message.getContent();

      if (content instanceof Multipart) {

           Multipart mp = (Multipart) content;

           for (int i=0; i<mp.getCount(); i++) {

              BodyPart bp = mp.getBodyPart(i);
              String conDisp = bp.getDisposition();

              String filename = null;
              String contentType;

              // the first text/plain part is shown as the body whatever its
              // disposition; every other part is shown as an attachment link
              if (bp.isMimeType("text/plain") && body.equals("")) {
                String tempStr = (String) bp.getContent();
                // The text is escaped before it goes inside pre, so a message cannot add its own
                // markup to the page.
                body += "<pre><code>\n" + escapeHtml(tempStr, false) + "\n</code></pre>\n";
              } else {

                  filename=bp.getFileName();

                  // A part without a name is labelled "null"; because the name is then non-null,
                  // contentTypeFor still strips the type's parameters, as attachmentLink needs.
                  if (filename == null) {
                   filename = new String("null");
                  }

                  contentType= contentTypeFor(filename, bp.getContentType());
                  // The link carries the loop index i, which writeAttachment passes to getBodyPart
                  // to find the same part.
                  body += 
"<center>\n" + attachmentLink(folder.getName(), message.getMessageNumber(), i, contentType,  escapeHtml(filename, false), false) + "\n</center><p>\n";

             }

           }

       }  else if (content instanceof String) {
          String contString = (String) content;
          contString = escapeHtml(contString, false);
          body = "\n<pre>\n" + contString + "\n</pre>\n";
       }

      // The body is already HTML built from escaped parts, so it is inserted without further
      // escaping.
      temp= substitutePattern(bodyPattern, body, temp);
      out.println(temp);

    } catch (FolderNotFoundException e) {
    } catch (MessagingException e){
    } finally {

     // Closing with false on every path leaves the folder's messages unchanged.
     if (folder != null && folder.isOpen()) {
        try {
          folder.close(false);
        } catch (MessagingException e) {}
     }
    }

  }

  /**
   * Copies the template file line by line. A line containing a tag goes to writeTag, and other
   * lines are printed as they are. For the four block tags, the lines after the opening line up to
   * the next closing tag are collected and passed instead, and the opening and closing lines
   * themselves are not printed. The file is read again on every request, so template edits show
   * without a restart.
   */
  private void writeTemplate(ServletOutputStream out, HttpServletRequest req, String templateName)
    throws java.io.IOException
  {

    String line;

    BufferedReader in = new BufferedReader(new FileReader(new File(templateName)));

    PatternMatcher pm = new Perl5Matcher();

    String name = null;

    MatchResult mres;

    while ((line = in.readLine()) != null){
      // Only the first tag on a line is found, so in "<@servlet_url>?folder=<@folder>" only
      // <@servlet_url> is replaced and <@folder> is printed literally.
      if (pm.contains(line,tagOpenPattern)){
        mres = pm.getMatch();
        name = mres.group(1);

        // Only these four names are treated as blocks; any other tag is a simple tag handled on
        // its own line.
        if (name.equalsIgnoreCase("messages") || name.equalsIgnoreCase("folders")
           || name.equalsIgnoreCase("message") || name.equalsIgnoreCase("attachments")){
           // a block tag: the lines up to its closing tag are expanded instead
           String block = "";
           String tline;
           // The line holding the closing tag is consumed and dropped, together with any other
           // text on it.
           while (!pm.contains(tline = in.readLine(), blockClosePattern)) {
              block = new StringBuffer(block).append(tline).append("\n").toString();
           }
           line = block;

        }
        // For a simple tag, the original line is passed, so its text around the tag is kept.
        writeTag(out, req, line, name);

      } else out.println(line);

    }

    in.close();

  }

  /**
   * Turns one multipart upload into a MIME body part added to "ssMail.attachments". Requests whose
   * declared length is above maxAttachmentSize, or without a boundary, get the failure page. Only
   * the first file is taken, as parseMultipart stops there, and files with no content are skipped.
   */
  private void handleUpload (HttpServletRequest req, HttpServletResponse res) throws java.io.IOException { 

    String userAgent = req.getHeader("User-Agent");

    int contentLength;
    contentLength = req.getContentLength();

    // getContentLength returns -1 when the length is not declared, which passes this check.
    if (contentLength > maxAttachmentSize) {
      writeUploadFailure(res, "Content too long - sent files are limited in size");
      return;
    }

    // get the boundary string for the multipart stream

    String contentType;
    contentType = req.getContentType();

    String strTag="boundary=";
    int boundaryStart = contentType.indexOf(strTag);      

    if (boundaryStart == -1) {
      writeUploadFailure(res, "boundary is not set");
      return;
    }

    // The boundary is everything after "boundary=" to the end of the header, so
    // "multipart/form-data; boundary=----X" gives "----X".
    String boundary= (req.getContentType().substring(boundaryStart + strTag.length()));

    if (boundary == null) {
      writeUploadFailure(res, "boundary is not set");
      return;
    }

    // get the ServletInputStream from the HttpServletRequest
    Hashtable h;

    try {
      h=this.parseMultipart(boundary, req.getInputStream());

    } catch (Throwable t) {
      // Any parse failure, including the IllegalArgumentExceptions from parseMultipart, is written
      // to the response as a stack trace instead of the failure page.
      PrintWriter eWriter = new PrintWriter(res.getOutputStream());
      t.printStackTrace(eWriter);
      return;
    }

    HttpSession session = req.getSession(true);

    // start iterating over the keys to find the files
    Enumeration keys = h.keys();
    String key;
    Object value;

    while (keys.hasMoreElements()){
      key = (String) keys.nextElement();
      value = h.get(key);
      // Ordinary form fields parsed from the upload are not used.
      if (value instanceof String[]) {
        String[] tmpArray = (String[]) value;  
        for (int i=0; i<tmpArray.length; i++){
          // normal form fields are not used here
        }
      } 
      else if ((value instanceof Hashtable )&& ((byte[]) ((Hashtable) value).get("content")).length > 0 ) {
        // Here is one of our files; pull out all its values

        ByteArrayDataSource tempDS = new ByteArrayDataSource((byte[])((Hashtable)value).get("content"), ((String) ((Hashtable) value).get("content-type")));
        // The bytes and the browser's content type back the new part through a
        // ByteArrayDataSource.
        DataHandler attach = new DataHandler(tempDS);

        try {
         
           MimeBodyPart bp = new MimeBodyPart();
           bp.setDataHandler(attach);
           // The client path is removed from the name, so "C:\docs\a.txt" from a Windows browser
           // is stored as "a.txt".
           bp.setFileName(stripPath(((String)((Hashtable)value).get("filename")), userAgent));
           // The Content-Type header is set again with a name parameter carrying the same stripped
           // file name.
           bp.setHeader("Content-Type", new StringBuffer(((String)((Hashtable)value).get("content-type"))).
           append("; name=\"").append(stripPath(((String)((Hashtable)value).get("filename")) ,userAgent)).
           append("\"").toString());

           // Uploads share this Multipart with forwarded parts; a new one is made when the session
           // has none.
           Multipart mp = (Multipart) session.getValue("ssMail.attachments");
           if (mp == null) {
              mp = new MimeMultipart();
           }
           mp.addBodyPart(bp);
           // Putting the Multipart back stores a newly made one; for an existing one it stores the
           // same object again.
           session.putValue("ssMail.attachments", mp);

        } catch (MessagingException e){
          System.err.println(new StringBuffer("AttachmentUpload.doPost: ").append(e.toString()).toString());
        }

      }
    }

  }

}
