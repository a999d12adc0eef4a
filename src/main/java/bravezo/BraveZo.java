/*
 * Builds and sends one SMTP email from a JJMailProperties object; sendMail is the entry point and
 * the other methods are its helpers. An explicit message is used as it stands, and when there is
 * none the template file is read as HTML. For a template, sendMail then gathers the inline images
 * named in img tags and the files in an attachments folder next to the template, and applies the
 * tag replacements. The helpers take the same properties object, change its message and file
 * lists, and return it. The message is then assembled as a multipart/related body with image and
 * attachment parts and sent over an authenticated transport.
 */
package bravezo;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.activation.FileDataSource;
import javax.mail.Address;
import javax.mail.BodyPart;
import javax.mail.Message;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

public class BraveZo {
    
    /**
     * Este función permite abrir y leer el contenido del index.html
     * @param file
     * @return 
     */
    public String readFile(String file){
        // Reads the whole file as UTF-8 and rejoins the lines with "\n", so every line, the last
        // one included, ends in a newline and any "\r\n" becomes "\n". Any exception, such as a
        // missing file, gives null instead of being thrown.
        try{
            String contenido = "";
            BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(file),"utf-8"));
            String linea;
            while((linea = in.readLine()) != null){
                contenido += linea + "\n";
            }
            in.close();
            return contenido;
        }catch(Exception e){
            return null;
        }
    }

    /**
     * Remplaza las etiqueta que encuentre dentro del contenido del index.html.
     * @param properties
     * @return 
     */
    public JJMailProperties replaceTags(JJMailProperties properties){
        String indexContent = properties.message;
        Iterator<String> it = properties.replaces.keySet().iterator();
        while(it.hasNext()){
            // Each key is used as a regex to find matches, and each match is replaced as plain text.
            String key = it.next();
            // Each key is a pattern, so a key of "\\{\\{name\\}\\}" with the value "Ana" turns
            // "Hola {{name}}" into "Hola Ana".
            Pattern p = Pattern.compile(key);
            Matcher m = p.matcher(indexContent);
            while (m.find()) {
                String src = m.group(0);
                // The matcher still scans the text as it stood before this key's replacements,
                // while String.replace swaps every copy of the matched text at once.
                indexContent = indexContent.replace(src, properties.replaces.get(key));
            }
        }
        properties.message = indexContent;
        return properties;
    }

    /**
     * Busca las imagenes en la plantilla html, las agrega como imagenes inline y cambia su ruta por el cid.
     * @param properties
     * @return 
     */
    public JJMailProperties getImages(JJMailProperties properties) {
        File index       = properties.template;
        String indexContent = properties.message;
        // Group 1 captures the quoted src value, so <img src="img/logo.png"> yields img/logo.png.
        String imgRegex = "<img[^>]+src\\s*=\\s*['\"]([^'\"]+)['\"][^>]*>";
        Pattern p = Pattern.compile(imgRegex);
        Matcher m = p.matcher(indexContent);
        
        String indexPath = index.getAbsolutePath();
        // Cuts the file name off the absolute path and keeps the trailing separator, so
        // /home/u/mail/index.html gives /home/u/mail/.
        String folderPath = indexPath.substring(0, indexPath.length() - index.getName().length());
        // Comma-joined record of the src values already handled, so that a repeated src is
        // processed only once.
        String findImages = "";
        while (m.find()) {
            String src = m.group(1);
            if(!findImages.contains(src)){
                findImages = findImages+src+",";
                // Each src is resolved against the template's folder; values that do not name an
                // existing file, such as remote URLs, stay in the HTML unchanged and are not
                // embedded.
                File file = new File(folderPath+src);
                if(file.exists()){
                    indexContent = indexContent.replace(src, "cid:"+file.getName());
                    properties.domImages.add(file);
                }
            }
        }
        properties.setMessage(indexContent);
        return properties;
    }

    /**
     * Recorre la analiza los archivos adjuntos que se encuentre en la ruta ./attachments/.
     * @param properties
     * @return 
     */
    public JJMailProperties getAttachments(JJMailProperties properties) {
        File index       = properties.template;
        String indexPath = index.getAbsolutePath();
        // The folder sits beside the template, for example /home/u/mail/attachments/.
        String folderPath = indexPath.substring(0, indexPath.length() - index.getName().length()) + "attachments" + File.separator;
        File path = new File(folderPath);
        if(path.exists()) {
            // listFiles() also returns subdirectories, which are not attached.
            File[] attachments = path.listFiles();
            for (int i = 0; i < attachments.length; i++) {
                if(attachments[i].isFile()){
                    properties.attachments.add(attachments[i]);
                }
            }
        }
        return properties;
    }
    
    /**
     * La función se encarga de hacer la conexión con el servidor SMTP de un dominio y enviar el mensaje desde los datos indicados.
     * @param properties
     * @return true or false.
     */
    public boolean sendMail(JJMailProperties properties) {
        info();
        System.out.println("\n-------------------------------------\n");
        Session session = Session.getInstance(properties.getProperties());
        // Debug mode prints the SMTP dialogue to standard output.
        session.setDebug(true);
        try {
            // The "related" subtype lets the HTML body refer to the image parts by Content-ID.
            MimeMultipart multipart = new MimeMultipart("related");
            BodyPart messageBodyPart = new MimeBodyPart();
            String bodyMessage = null;
            boolean isPackage = false;
            // An explicit message takes precedence, and only a message read from the template
            // triggers the image, attachment and replacement steps below.
            if(properties.message != null){
                bodyMessage = properties.message;
            } else if(properties.template.exists()){
                isPackage = true;
                bodyMessage = readFile(properties.template.getAbsolutePath());
                // Stored back because getImages and replaceTags read properties.message; template
                // content is always treated as HTML.
                properties.message = bodyMessage;
                properties.setHtml(true);
            } else {
                System.err.println("Error :: BraveZo.sendMail() >> No se encontró un mensaje o una plantilla predeterminada.");
            }

            if(isPackage) {
                // Scanning runs only while a list is empty, so a list the caller set replaces
                // discovery instead of being added to.
                if(properties.domImages.size() == 0){
                    properties = getImages(properties);
                }

                if(properties.attachments.size() == 0){
                    properties = getAttachments(properties);    
                }

                // Runs after getImages, so the tag patterns see the HTML with src values already
                // rewritten to cid: form.
                if(properties.replaces.size() > 0){
                    properties = replaceTags(properties);
                }
            }

            // The body is always the first part, and its content type follows the html flag.
            messageBodyPart.setContent(properties.message, properties.html ? "text/html; charset=utf-8" : "text/plain;charset=utf-8");
            multipart.addBodyPart(messageBodyPart);

            if(properties.domImages.size() > 0){
                
                File file = null;
                for (int i = 0; i < properties.domImages.size(); i++) {
                    file = properties.domImages.get(i);
                    messageBodyPart = new MimeBodyPart();
                    DataSource fds = new FileDataSource(file);
                    messageBodyPart.setDataHandler(new DataHandler(fds));
                    // The angle brackets are part of Content-ID syntax; the inner name must match
                    // the "cid:" value that getImages wrote.
                    messageBodyPart.setHeader("Content-ID", "<"+file.getName()+">");
                    multipart.addBodyPart(messageBodyPart);
                }
            }
            
            if(properties.attachments.size() > 0){
                File file = null;
                for (int i = 0; i < properties.attachments.size(); i++) {
                    file = properties.attachments.get(i);
                    messageBodyPart = new MimeBodyPart();
                    DataSource fds = new FileDataSource(file);
                    messageBodyPart.setDataHandler(new DataHandler(fds));
                    // Attachment parts carry a file name, while the inline image parts above carry
                    // a Content-ID instead.
                    messageBodyPart.setFileName(file.getName());
                    multipart.addBodyPart(messageBodyPart);
                }
            }
            
            MimeMessage message = new MimeMessage(session);
            // Without from or fromName, the username is used for both the sender address and its
            // display name; each one is overridden on its own.
            String from = properties.username;
            String fromName = properties.username;
            if(properties.from != null){
                from = properties.from;
            }
            
            if(properties.fromName != null){
                fromName = properties.fromName;
            }
            
            message.setFrom(new InternetAddress(from, fromName));
            if(properties.addresses.size() > 0) {
                for (int i = 0; i < properties.addresses.size(); i++) {
                    String address = properties.addresses.get(i);
                    // InternetAddress.parse accepts a comma-separated list, so one entry can hold
                    // several recipients.
                    message.addRecipients(Message.RecipientType.TO,
                            InternetAddress.parse(address));
                }
            } else {
                System.err.println("Error :: BraveZo.sendMail() >> No hay direcciones de destino, para enviar el mensaje.");
                // With no TO recipient, nothing is sent and no connection is opened.
                return false;
            }

            if(properties.ccaddresses.size() > 0) {
                for (int i = 0; i < properties.ccaddresses.size(); i++) {
                    String address = properties.ccaddresses.get(i);
                    message.addRecipients(Message.RecipientType.CC,
                            InternetAddress.parse(address));
                }
            }

            if(properties.replyaddresses.size() > 0) {
                Address[] address = new Address[properties.replyaddresses.size()];
                for (int i = 0; i < properties.replyaddresses.size(); i++) {
                    // Each reply entry is built as a single address rather than parsed as a list.
                    address[i] = new InternetAddress(properties.replyaddresses.get(i));
                }
                message.setReplyTo(address);
            }
            
            message.setSubject(properties.subject);
            message.setContent(multipart);
                
            // Credentials are needed here whatever the auth flag says.
            if(properties.username != null && properties.password != null) {
                Transport transport = session.getTransport("smtp");
                transport.connect(properties.username, properties.password);
                try {
                    // Sends to every TO and CC recipient; the finally block closes the connection
                    // even when sending fails.
                    transport.sendMessage(message, message.getAllRecipients());
                } finally {
                    transport.close();
                }
                System.out.println("Mensaje enviado");
            } else {
                System.err.println("Error :: BraveZo.sendMail() >> No se estableció el username y el password para hacer la autenticación en el servidor SMTP.");
                return false;
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }
    
    /**
     * Muestra la información de la librería.
     * @return 
     */
    public String info() {
        // The same banner is printed and also returned.
        String info = "* BraveZo: Version 1.0\n"
            + "* Developer: mailsend-dev\n"
            + "* Email: contact@mailsend.example\n"
            + "* Site: http://www.mailsend.example";
        System.out.println(info);
        return info;
    }
    
}
