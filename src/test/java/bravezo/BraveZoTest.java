/*
 * Tests BraveZo.sendMail against GreenMail SMTP servers on loopback, and also the text that info()
 * returns. Each test builds its settings with the properties helper. The helper registers the
 * login me/secret on the chosen server and points host and port at it. The tests then check what
 * the server received: headers, MIME parts, template substitutions and inline images. Another test
 * sends nothing when the recipient, password or username is missing, and another checks that each
 * call goes to the server named in its own settings.
 */
package bravezo;

import static org.junit.Assert.*;

import com.icegreen.greenmail.base.GreenMailOperations;
import com.icegreen.greenmail.junit.GreenMailRule;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetupTest;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.ArrayList;
import javax.mail.BodyPart;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Pruebas de BraveZo.sendMail() contra un servidor SMTP GreenMail en loopback.
 */
public class BraveZoTest {

    /**
     * The rule starts a new SMTP server on a free port before each test and stops it afterwards,
     * so the received-message counts in each test start at zero.
     */
    @Rule
    public GreenMailRule greenMail = new GreenMailRule(ServerSetupTest.SMTP.dynamicPort());

    /**
     * Each test gets its own directory. The template test needs logo.png next to index.html and
     * doc.txt under an attachments subfolder.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * The server is a parameter so that eachCallUsesItsOwnServer can reuse this helper for its
     * second GreenMail instance.
     */
    private JJMailProperties properties(GreenMailOperations server) {
        server.setUser("me@localhost", "me", "secret");
        return new JJMailProperties("127.0.0.1", true, String.valueOf(server.getSmtp().getPort()), true, "me", "secret");
    }

    @Test
    public void sendsExplicitMessage() throws Exception {
        File doc = folder.newFile("report.txt");
        Files.write(doc.toPath(), "datos".getBytes("UTF-8"));
        ArrayList<File> attachments = new ArrayList<>();
        attachments.add(doc);
        JJMailProperties properties = properties(greenMail);
        properties.setAddress("ana@a.test, luis@b.test");
        properties.setCC("eva@c.test");
        properties.setReply("reply@localhost");
        properties.setFrom("me@localhost");
        properties.setFromName("Equipo BraveZo");
        properties.setSubject("Hola");
        properties.setMessage("Texto del mensaje");
        properties.setAttachments(attachments);

        // System.out is swapped for a buffer so that the printed output can be searched. The
        // finally block puts the real stream back even if sendMail throws.
        PrintStream out = System.out;
        ByteArrayOutputStream dialogue = new ByteArrayOutputStream();
        System.setOut(new PrintStream(dialogue, true));
        try {
            assertTrue(new BraveZo().sendMail(properties));
        } finally {
            System.setOut(out);
        }
        assertTrue("the connection is closed with QUIT", dialogue.toString().contains("QUIT"));
        // GreenMail stores one copy per recipient: two To addresses plus one Cc give 3 messages.
        // The headers are checked on the first copy.
        assertEquals(3, greenMail.getReceivedMessages().length);
        MimeMessage received = greenMail.getReceivedMessages()[0];
        assertEquals("ana@a.test, luis@b.test", received.getHeader("To", ", "));
        assertEquals("eva@c.test", received.getHeader("Cc", null));
        assertEquals("Equipo BraveZo", ((InternetAddress) received.getFrom()[0]).getPersonal());
        assertEquals("reply@localhost", received.getHeader("Reply-To", null));
        assertEquals("Hola", received.getSubject());
        // Part 0 holds the plain text and part 1 holds the attachment, named by its file name
        // without the folder path.
        MimeMultipart multipart = (MimeMultipart) received.getContent();
        assertEquals("Texto del mensaje", multipart.getBodyPart(0).getContent());
        assertEquals("report.txt", multipart.getBodyPart(1).getFileName());
    }

    @Test
    public void sendsTemplateWithImagesAttachmentsAndTags() throws Exception {
        File index = folder.newFile("index.html");
        // logo.png exists in the folder but missing.png does not, so only the first image should
        // be turned into an inline reference.
        Files.write(index.toPath(), ("<p>Hola %NOMBRE%,\nbienvenido</p><p>{PRECIO}</p>\n"
                + "<img src=\"logo.png\"><img src=\"missing.png\">").getBytes("UTF-8"));
        Files.write(folder.newFile("logo.png").toPath(), new byte[]{1, 2, 3});
        folder.newFolder("attachments");
        Files.write(folder.newFile("attachments/doc.txt").toPath(), "adjunto".getBytes("UTF-8"));
        JJMailProperties properties = properties(greenMail);
        properties.setAddress("ana@localhost");
        properties.setSubject("Plantilla");
        properties.setTemplate(index);
        properties.replace("%NOMBRE%", "Ana");
        properties.replace("\\{PRECIO\\}", "$10");

        assertTrue(new BraveZo().sendMail(properties));
        MimeMultipart multipart = (MimeMultipart) greenMail.getReceivedMessages()[0].getContent();
        // Three parts: the HTML, one inline image for logo.png and the file from the attachments
        // folder. missing.png adds no part.
        assertEquals(3, multipart.getCount());
        String html = (String) multipart.getBodyPart(0).getContent();
        assertTrue(multipart.getBodyPart(0).isMimeType("text/html"));
        // (?s) lets .* match across newlines, and \s+ accepts any whitespace where the template
        // had a newline after the comma.
        assertTrue(html, html.matches("(?s).*<p>Hola Ana,\\s+bienvenido</p>.*"));
        assertTrue(html, html.contains("<p>$10</p>"));
        assertTrue(html, html.contains("src=\"cid:logo.png\""));
        assertTrue(html, html.contains("src=\"missing.png\""));
        BodyPart image = multipart.getBodyPart(1);
        // The angle-bracketed Content-ID matches the cid:logo.png reference checked in the HTML.
        assertEquals("<logo.png>", image.getHeader("Content-ID")[0]);
        assertEquals("doc.txt", multipart.getBodyPart(2).getFileName());
    }

    @Test
    public void refusesWithoutRecipientOrPassword() throws Exception {
        // Credentials are complete here, but no address is set.
        JJMailProperties noRecipient = properties(greenMail);
        noRecipient.setMessage("Texto");
        assertFalse(new BraveZo().sendMail(noRecipient));

        // The no-argument constructor is used and no password is ever set.
        JJMailProperties noPassword = new JJMailProperties();
        noPassword.setHost("127.0.0.1");
        noPassword.setPort(String.valueOf(greenMail.getSmtp().getPort()));
        noPassword.setUsername("me");
        noPassword.setAddress("ana@localhost");
        noPassword.setMessage("Texto");
        assertFalse(new BraveZo().sendMail(noPassword));

        JJMailProperties noUsername = properties(greenMail);
        noUsername.setUsername(null);
        noUsername.setAddress("ana@localhost");
        noUsername.setMessage("Texto");
        assertFalse(new BraveZo().sendMail(noUsername));
        // None of the three refused calls may have delivered anything to the server.
        assertEquals(0, greenMail.getReceivedMessages().length);
    }

    @Test
    public void eachCallUsesItsOwnServer() throws Exception {
        // This second server is not managed by a rule, so it is stopped in the finally block.
        GreenMail other = new GreenMail(ServerSetupTest.SMTP.dynamicPort());
        other.start();
        try {
            for (GreenMailOperations server : new GreenMailOperations[]{greenMail, other}) {
                JJMailProperties properties = properties(server);
                properties.setAddress("ana@localhost");
                // The subject carries the port, so each delivered message can be matched to the
                // server it was meant for.
                properties.setSubject("Puerto " + server.getSmtp().getPort());
                properties.setMessage("Texto");
                assertTrue(new BraveZo().sendMail(properties));
            }
            for (GreenMailOperations server : new GreenMailOperations[]{greenMail, other}) {
                MimeMessage[] received = server.getReceivedMessages();
                // Exactly one message on each server shows that every call used only the host and
                // port from its own settings.
                assertEquals(1, received.length);
                assertEquals("Puerto " + server.getSmtp().getPort(), received[0].getSubject());
            }
        } finally {
            other.stop();
        }
    }

    @Test
    public void infoReturnsLibraryInformation() {
        // Only the prefix is checked, so text after the version may change without breaking the
        // test.
        assertTrue(new BraveZo().info().startsWith("* BraveZo: Version 1.0"));
    }

}
