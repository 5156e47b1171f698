/*
 * Runs end-to-end tests of the ssMail servlet by starting the webapp from src/main/webapp in an
 * embedded Jetty on a free port, with GreenMail providing SMTP and IMAP for one user, alice.
 * Before every test a fixed three-part message is delivered to alice's inbox. Each test then
 * drives the servlet with HTTP GETs, or a multipart POST for uploads, and checks fragments of the
 * returned HTML, response headers, or the mail GreenMail received. The servlet session rides on a
 * cookie held by the per-instance HttpClient, so every test except errorsBeforeLogin logs in first
 * through the same client that page, request and upload use.
 */
package com.mivilia.servlets.mail;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.icegreen.greenmail.configuration.GreenMailConfiguration;
import com.icegreen.greenmail.junit5.GreenMailExtension;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetupTest;
import jakarta.mail.Multipart;
import jakarta.mail.internet.MimeMessage;
import java.net.CookieManager;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

/** Each job through the webapp of src/main/webapp in Jetty, against GreenMail. */
class ssMailTest {

  /**
   * The credentials registered here are the ones login() and errorsBeforeLogin send, so the login
   * name and password must stay in step with them.
   */
  @RegisterExtension
  static GreenMailExtension greenMail = new GreenMailExtension(ServerSetupTest.SMTP_IMAP)
     .withConfiguration(GreenMailConfiguration.aConfig().withUser("alice@example.com", "alice", "secret"));

  /**
   * The body parts are plain text, then data.bin, then an HTML part whose name contains angle
   * brackets. The tests address them as part 1 for data.bin and part 2 for the HTML, so the text
   * body sits outside that attachment numbering, and the bracketed name checks that the servlet
   * escapes it.
   */
  private static final String MAIL = "From: bob@example.com\r\nTo: alice@example.com\r\nCc: carol@example.com\r\n"
     + "Subject: Hello Alice\r\nDate: Thu, 10 Dec 2026 12:00:00 +0000\r\nMIME-Version: 1.0\r\n"
     + "Content-Type: multipart/mixed; boundary=b1\r\n\r\n"
     + "--b1\r\nContent-Type: text/plain\r\n\r\nFirst line\r\nSecond line\r\n"
     + "--b1\r\nContent-Type: application/octet-stream; name=data.bin\r\n"
     + "Content-Disposition: attachment; filename=data.bin\r\n\r\nATTACHED-DATA\r\n"
     + "--b1\r\nContent-Type: text/html; name=\"Notes <draft>.html\"\r\n\r\n<p>Notes</p>\r\n--b1--\r\n";

  private static Server jetty;
  private static String servletUrl;
  /**
   * JUnit 5 creates a new test instance per method by default, so each test gets a fresh
   * CookieManager and starts without a servlet session.
   */
  private HttpClient client = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();

  @BeforeAll
  static void startJetty() throws Exception {
    // Port 0 lets the OS pick a free port, which is read back from the connector once the server
    // has started.
    jetty = new Server(0);
    jetty.setHandler(new WebAppContext("src/main/webapp", "/"));
    jetty.start();
    // The Server(int) constructor installs one ServerConnector, which makes the cast and index 0
    // valid. The URL must be built after start(), because the real port is only known then.
    servletUrl = "http://localhost:" + ((ServerConnector) jetty.getConnectors()[0]).getLocalPort() + "/servlet/ssMail";
  }

  @AfterAll
  static void stopJetty() throws Exception {
    jetty.stop();
  }

  @BeforeEach
  void deliverMail() throws Exception {
    // Every test relies on this message being message_id 1, with an INBOX count of 1 before it
    // acts.
    greenMail.getUserManager().getUserByEmail("alice@example.com").deliver(GreenMailUtil.newMimeMessage(MAIL));
  }

  /**
   * Params alternate name, value, name, value. An odd count throws ArrayIndexOutOfBoundsException
   * when params[i + 1] is read.
   */
  private HttpResponse<byte[]> request(String... params) throws Exception {
    StringBuffer query = new StringBuffer();
    for (int i = 0; i < params.length; i += 2) {
      // Only values are URL-encoded, so names must already be query-safe. For example ("folder",
      // "My \"old\" mail") becomes ?folder=My+%22old%22+mail, the exact form checked in
      // composeWithFramesLoadsFormAndAttachments.
      query.append(i == 0 ? "?" : "&").append(params[i]).append("=")
         .append(URLEncoder.encode(params[i + 1], StandardCharsets.UTF_8));
    }
    return client.send(HttpRequest.newBuilder(URI.create(servletUrl + query)).build(),
       HttpResponse.BodyHandlers.ofByteArray());
  }

  private String page(String... params) throws Exception {
    return new String(request(params).body(), StandardCharsets.UTF_8);
  }

  /**
   * Builds a multipart/form-data body by hand, with boundary XyZ and a single "file" field.
   */
  private String upload(String filename, byte[] content) throws Exception {
    String head = "--XyZ\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + filename
       + "\"\r\nContent-Type: text/plain\r\n\r\n";
    byte[] tail = "\r\n--XyZ--\r\n".getBytes(StandardCharsets.US_ASCII);
    // head.length() counts chars but is used as a byte count, which holds only while filename is
    // ASCII.
    byte[] body = new byte[head.length() + content.length + tail.length];
    System.arraycopy(head.getBytes(StandardCharsets.US_ASCII), 0, body, 0, head.length());
    System.arraycopy(content, 0, body, head.length(), content.length);
    System.arraycopy(tail, 0, body, head.length() + content.length, tail.length);
    return client.send(HttpRequest.newBuilder(URI.create(servletUrl))
       .header("Content-Type", "multipart/form-data; boundary=XyZ")
       .POST(HttpRequest.BodyPublishers.ofByteArray(body)).build(), HttpResponse.BodyHandlers.ofString()).body();
  }

  /**
   * Delivers a second message with no Subject and a quoted display name containing a comma; it
   * becomes message_id 2 after the one from deliverMail.
   */
  private void deliverWithoutSubject() throws Exception {
    greenMail.getUserManager().getUserByEmail("alice@example.com").deliver(GreenMailUtil.newMimeMessage(
       "From: \"Smith, Bob\" <bob@example.com>\r\nTo: alice@example.com\r\nDate: Fri, 11 Dec 2026 12:00:00 +0000\r\n\r\nNo subject\r\n"));
  }

  private void login() throws Exception {
    assertTrue(page("action", "login", "login", "alice", "password", "secret").contains("Welcome alice"));
  }

  private String sendToBob(String subject) throws Exception {
    return page("action", "send", "to", "bob@example.com", "from", "alice@example.com", "cc", "",
       "subject", subject, "body", "Hi Bob");
  }

  /**
   * The argument is passed through to GreenMail as written. The assertion requires that exactly
   * one message arrived, so callers send only once per test.
   */
  private MimeMessage receivedByBob() {
    MimeMessage[] messages = greenMail.getReceivedMessagesForDomain("bob@example.com");
    assertEquals(1, messages.length);
    return messages[0];
  }

  @Test
  void loginShowsIndexWithServletLinks() throws Exception {
    String index = page("action", "login", "login", "alice", "password", "secret");
    assertTrue(index.contains("Welcome alice"));
    assertTrue(index.contains(servletUrl + "?action=listfolders"));
  }

  @Test
  void logoutEndsTheSession() throws Exception {
    login();
    assertTrue(page("action", "logout").contains("You are logged out"));
    assertTrue(page("action", "listfolders").contains("Session has expired, please login again!"));
  }

  @Test
  void listFoldersShowsInboxOnceWithCount() throws Exception {
    login();
    String folders = page("action", "listfolders");
    assertTrue(folders.contains(">INBOX</a></td><td>1</td>"));
    // INBOX must be listed once, so the first and last occurrences of the link text must coincide.
    assertEquals(folders.indexOf(">INBOX<"), folders.lastIndexOf(">INBOX<"));
  }

  @Test
  void listMessagesShowsSenderAndSubject() throws Exception {
    login();
    String messages = page("action", "listmessages", "folder", "INBOX");
    assertTrue(messages.contains("<td>bob@example.com</td>"));
    assertTrue(messages.contains("action=showmessage&folder=INBOX&message_id=1\">Hello Alice</a>"));
    deliverWithoutSubject();
    // A message without a subject is still listed, with empty link text.
    assertTrue(page("action", "listmessages", "folder", "INBOX").contains("message_id=2\"></a>"));
    // The folder name is echoed into the heading HTML-escaped, even though no such folder was
    // created.
    assertTrue(page("action", "listmessages", "folder", "Q&A <drafts>").contains("<h1>Q&amp;A &lt;drafts&gt;</h1>"));
  }

  @Test
  void showMessageShowsBodyAndAttachmentLink() throws Exception {
    login();
    String message = page("action", "showmessage", "folder", "INBOX", "message_id", "1");
    assertTrue(message.contains("<td>bob@example.com</td>") && message.contains("<td>alice@example.com</td>"));
    // The text body appears with its CRLF line endings preserved inside the pre block.
    assertTrue(message.contains("<pre><code>\nFirst line\r\nSecond line"));
    assertTrue(message.contains("href=/servlet/ssMail?action=attachment&folder=INBOX&message_id=1&part=1>"));
    assertTrue(message.contains("</a><br>data.bin"));
    assertTrue(message.contains("</a><br>Notes &lt;draft&gt;.html"));
  }

  @Test
  void attachmentIsSentWithItsContentType() throws Exception {
    login();
    HttpResponse<byte[]> attachment = request("action", "attachment", "folder", "INBOX", "message_id", "1", "part", "1");
    assertEquals("application/octet-stream", attachment.headers().firstValue("Content-Type").get());
    assertEquals("ATTACHED-DATA", new String(attachment.body(), StandardCharsets.US_ASCII));
    // The HTML part is served as text/html but carries a sandbox Content-Security-Policy.
    HttpResponse<byte[]> html = request("action", "attachment", "folder", "INBOX", "message_id", "1", "part", "2");
    assertEquals("text/html", html.headers().firstValue("Content-Type").get());
    assertEquals("sandbox", html.headers().firstValue("Content-Security-Policy").get());
  }

  @Test
  void deleteMovesToTrash() throws Exception {
    login();
    assertTrue(page("action", "delete", "folder", "INBOX", "message_id", "1").contains("Messages moved to Trash"));
    assertTrue(page("action", "listmessages", "folder", "Trash").contains(">Hello Alice</a>"));
    assertFalse(page("action", "listmessages", "folder", "INBOX").contains("Hello Alice"));
  }

  @Test
  void emptyTrashRemovesTrash() throws Exception {
    login();
    page("action", "delete", "folder", "INBOX", "message_id", "1");
    String folders = page("action", "emptytrash");
    assertTrue(folders.contains(">INBOX</a></td><td>0</td>"));
    // Emptying trash removes the Trash folder from the listing, rather than leaving it with a
    // count of 0.
    assertFalse(folders.contains(">Trash</a>"));
  }

  @Test
  void saveAsksForFolderThenMoves() throws Exception {
    login();
    // Without newfolder, save returns a form carrying the message_id; with newfolder, the message
    // is moved.
    String form = page("action", "save", "folder", "INBOX", "message_id", "1");
    assertTrue(form.contains("name=\"message_id\" value=\"1\"") && form.contains("name=\"newfolder\""));
    assertTrue(page("action", "save", "folder", "Q&A <drafts>", "message_id", "1").contains("value=\"Q&amp;A &lt;drafts&gt;\""));
    assertTrue(page("action", "save", "folder", "INBOX", "message_id", "1", "newfolder", "Keep").contains("Messages saved"));
    String folders = page("action", "listfolders");
    assertTrue(folders.contains(">INBOX</a></td><td>0</td>"));
    assertTrue(folders.contains(">Keep</a></td><td>1</td>"));
  }

  @Test
  void composeWithFramesLoadsFormAndAttachments() throws Exception {
    login();
    String frames = page("action", "compose", "frames", "1");
    // The frame URLs use the upper-case COMPOSE action, which the next line shows returns the form
    // with from filled in.
    assertTrue(frames.contains("src=\"" + servletUrl + "?action=COMPOSE\""));
    assertTrue(frames.contains("src=\"" + servletUrl + "?action=showattachments\""));
    assertTrue(page("action", "COMPOSE").contains("name=\"from\" value=\"alice@example.com\""));
    frames = page("action", "reply", "frames", "1", "folder", "My \"old\" mail");
    assertTrue(frames.contains("src=\"" + servletUrl + "?action=REPLY&folder=My+%22old%22+mail\""));
  }

  @Test
  void replyAndReplyAllQuoteTheMessage() throws Exception {
    login();
    String reply = page("action", "reply", "folder", "INBOX", "message_id", "1");
    assertTrue(reply.contains("name=\"subject\" value=\"Re: Hello Alice\""));
    // The expected to and cc values include the trailing separator spaces the servlet writes after
    // each address.
    assertTrue(reply.contains("name=\"to\" value=\"bob@example.com \""));
    assertTrue(reply.contains("name=\"cc\" value=\"\""));
    assertTrue(reply.contains("&gt; First line\r\n&gt; Second line"));
    String replyAll = page("action", "reply_all", "folder", "INBOX", "message_id", "1");
    // Reply-all gathers the To and Cc addresses, alice included, into cc, each followed by a
    // space, which yields the double space between them.
    assertTrue(replyAll.contains("name=\"cc\" value=\"alice@example.com  carol@example.com \""));
    deliverWithoutSubject();
    String noSubject = page("action", "reply", "folder", "INBOX", "message_id", "2");
    assertTrue(noSubject.contains("name=\"subject\" value=\"Re: \""));
    // The quoted display name and angle brackets come back HTML-escaped inside the attribute
    // value, and the send below accepts that address form.
    assertTrue(noSubject.contains("name=\"to\" value=\"&quot;Smith, Bob&quot; &lt;bob@example.com&gt; \""));
    assertTrue(page("action", "send", "to", "\"Smith, Bob\" <bob@example.com>", "from", "alice@example.com", "cc", "",
       "subject", "Re: ", "body", "Hi").contains("Message sent to &quot;Smith, Bob&quot; &lt;bob@example.com&gt;"));
  }

  @Test
  void forwardCarriesAttachmentsIntoSentMail() throws Exception {
    login();
    String form = page("action", "forward", "folder", "INBOX", "message_id", "1");
    assertTrue(form.contains("value=\"Fwd: Hello Alice\"") && form.contains("----- Begin Included Message -----"));
    String attachments = page("action", "showattachments");
    // Forwarding places the original attachments in the session's attachment list, so
    // showattachments lists them before any send.
    assertTrue(attachments.contains("data.bin<br>") && attachments.contains("Notes &lt;draft&gt;.html<br>"));
    assertTrue(sendToBob("Fwd: Hello Alice").contains("Message sent to bob@example.com"));
    Multipart sent = (Multipart) receivedByBob().getContent();
    // In the sent mail, body part 0 is the typed text and the forwarded attachments follow from
    // index 1.
    assertEquals("Hi Bob", sent.getBodyPart(0).getContent());
    assertEquals("data.bin", sent.getBodyPart(1).getFileName());
    assertEquals("ATTACHED-DATA", new String(sent.getBodyPart(1).getInputStream().readAllBytes(), StandardCharsets.US_ASCII));
  }

  @Test
  void sendDeliversTheMail() throws Exception {
    login();
    assertTrue(sendToBob("Lunch").contains("Message sent to bob@example.com"));
    MimeMessage sent = receivedByBob();
    assertEquals("Lunch", sent.getSubject());
    assertEquals("alice@example.com", sent.getFrom()[0].toString());
    assertEquals("Hi Bob", sent.getContent());
  }

  @Test
  void uploadedFileIsShownAndSent() throws Exception {
    login();
    assertTrue(upload("up.txt", "uploaded bytes".getBytes(StandardCharsets.US_ASCII)).contains("up.txt<br>"));
    // The upload stays in the session, so a later showattachments and send both see it.
    assertTrue(page("action", "showattachments").contains("up.txt<br>"));
    sendToBob("With file");
    Multipart sent = (Multipart) receivedByBob().getContent();
    assertEquals("up.txt", sent.getBodyPart(1).getFileName());
    assertEquals("uploaded bytes", sent.getBodyPart(1).getContent());
  }

  @Test
  void errorsBeforeLogin() throws Exception {
    assertTrue(page("action", "listfolders").contains("Session has expired, please login again!"));
    // A failed login must not create a session, which the following listfolders confirms.
    assertTrue(page("action", "login", "login", "alice", "password", "wrong").contains("Login or Password incorrect!"));
    assertTrue(page("action", "listfolders").contains("Session has expired, please login again!"));
  }

  @Test
  void errorsAfterLogin() throws Exception {
    login();
    assertTrue(page("action", "nosuchaction").contains("<h1>Undefined Action</h1>"));
    // The unknown action is echoed upper-cased and HTML-escaped.
    assertTrue(page("action", "a<b>").contains("Action = A&lt;B&gt;"));
    assertTrue(page("action", "delete", "folder", "INBOX").contains("<h1>No Messages Selected</h1>"));
    // "inbox" is treated as the same folder as INBOX, so the save is refused.
    assertTrue(page("action", "save", "folder", "INBOX", "message_id", "1", "newfolder", "inbox").contains("<h1>Folders same</h1>"));
    assertTrue(page("action", "send", "to", "", "from", "alice@example.com", "cc", "", "subject", "x", "body", "y")
       .contains("<h1>Exception sending mail: "));
    // An unterminated angle bracket makes address parsing fail, and the exception text is shown
    // escaped.
    assertTrue(page("action", "send", "to", "<bob@example.com", "from", "alice@example.com", "cc", "", "subject", "x", "body", "y")
       .contains("<h1>Exception sending mail: javax.mail.internet.AddressException: Missing '&gt;'"));
    // One byte past 1 MiB is rejected, so the upload limit is at most 1024 * 1024 bytes.
    assertTrue(upload("big.txt", new byte[1024 * 1024 + 1]).contains("Content too long"));
  }

}
