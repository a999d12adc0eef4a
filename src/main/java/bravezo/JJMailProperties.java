package bravezo;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * Holds SMTP connection settings and message content for BraveZo.sendMail(). Fields are
 * protected and read directly by BraveZo, so the setters are optional.
 */
public class JJMailProperties {
    
    protected String host;
    
    protected boolean TLS;
    
    protected String port;
    
    protected boolean auth;
    
    protected String username;
    
    protected String password;
    
    protected String from;
    
    protected String fromName;
    
    protected ArrayList<File> attachments;
    
    protected ArrayList<File> domImages;
    
    protected boolean html;
    
    protected ArrayList<String> addresses;
    
    protected ArrayList<String> replyaddresses;
    
    protected ArrayList<String> ccaddresses;
    
    protected String subject;
    
    protected String message;
    
    protected File template;
    
    protected Map<String, String> replaces;
    
    protected Properties properties;
    
    /**
     * host, port, username and password stay null here. getProperties() passes host and port to
     * Properties.setProperty, which throws on null, so they must be set before sending.
     */
    public JJMailProperties() {
        init();
    }
    
    /**
     * Constructor de la clase que recibe los parametros de conexión al servidor SMTP.
     * @param host
     * @param ttls
     * @param port
     * @param auth
     * @param username
     * @param password 
     */
    public JJMailProperties(String host, boolean ttls, String port, boolean auth, String username, String password) {
        init();
        this.host = host;
        this.TLS = ttls;
        this.port = port;
        this.auth = auth;
        this.username = username;
        this.password = password;
    }
    
    /**
     * Inicializa las propiedades.
     */
    public void init() {
        // TLS and auth default to true, and init() resets both. Calling init() after setTLS(false)
        // or setAuth(false) turns them back on.
        this.TLS = true;
        this.auth = true;
        
        this.html = false;
        this.subject = null;
        this.message = null;
        // An empty path does not exist as a file, so sendMail() skips the template branch unless
        // setTemplate() or setMessage() was called.
        this.template = new File("");
        
        this.domImages = new ArrayList<>();
        this.attachments = new ArrayList<>();
        this.addresses = new ArrayList<>();
        this.replyaddresses = new ArrayList<>();
        this.ccaddresses = new ArrayList<>();
        this.replaces = new HashMap<>();
        this.from = null;
        this.fromName = null;
    }
    
    /**
     * Reemplaza secciones del mensaje.
     * @param tag
     * @param data 
     */
    public void replace(String tag, String data) {
        // The tag is later compiled as a regular expression, so metacharacters in it are not
        // matched literally. data is inserted as plain text.
        this.replaces.put(tag, data);
    }
    
    /**
     * Establece la dirección del host al que se desea conectar.
     * @param host 
     */
    public void setHost(String host) {
        this.host = host;
    }
    
    /**
     * Habilita el protocolo de encriptación TLS.
     * @param ttls 
     */
    public void setTLS(boolean ttls) {
        this.TLS = ttls;
    }
    
    /**
     * Establece el puerto, que se usará para la conexión con el servidor SMTP.
     * @param port 
     */
    public void setPort(String port) {
        this.port = port;
    }
    
    /**
     * Habilita o deshabilita la autenticación en el servidor SMTP.
     * @param auth 
     */
    public void setAuth(boolean auth) {
        this.auth = auth;
    }
    
    /**
     * Establece el usuario.
     * @param username 
     */
    public void setUsername(String username) {
        this.username = username;
    }
    
    /**
     * Establece la contraseña.
     * @param password 
     */
    public void setPassword(String password) {
        this.password = password;
    }
    
    /**
     * Establece la lista de archivos que se desean adjuntar en el correo.
     * @param attachments 
     */
    public void setAttachments(ArrayList<File> attachments) {
        // Stores the caller's list itself, so later changes to that list show up in the message. A
        // null list makes sendMail() fail when it calls size().
        this.attachments = attachments;
    }
    
    /**
     * Establece la lista de imagenes en formato inline, que se desean adjuntar en el cuerpo del documento.
     * @param domImages 
     */
    public void setDomImages(ArrayList<File> domImages) {
        this.domImages = domImages;
    }
    
    /**
     * Establece el mensaje sin la necesidad de utilizar las plantillas.
     * @param message 
     */
    public void setMessage(String message) {
        this.message = message;
    }
    
    /**
     * Establece el formato en HTML para el mensaje.
     * @param html 
     */
    public void setHtml(boolean html) {
        this.html = html;
    }
    
    /**
     * Recibe el correo al que se desea enviar el mensaje.
     * @param address 
     */
    public void setAddress(String address) {
        // Replaces any earlier recipients, unlike setAddresses(String[]), which appends.
        this.addresses = new ArrayList<>();
        this.addresses.add(address);
    }
    
    /**
     * Recibe otro correo al que se desea enviar el mensaje.
     * @param address 
     */
    public void addAddress(String address) {
        this.addresses.add(address);
    }
    
    /**
     * Recibe un array de correos.
     * @param addresses 
     */
    public void setAddresses(String[] addresses) {
        // Appends to the current list and does not clear it. A null array throws
        // NullPointerException.
        for(int i = 0; i < addresses.length; i++) {
            this.addresses.add(addresses[i]);
        }
    }
    
    /**
     * Recibe un ArrayList de correos.
     * @param addresses 
     */
    public void setAddresses(ArrayList<String> addresses) {
        // Replaces the list with the caller's own instance.
        this.addresses = addresses;
    }

    /**
     * Agrega el correo que sera puesto en copia de la conversación.
     * @param address 
     */
    public void setCC(String address) {
        // Despite the name, this appends like addCC() and does not clear earlier CC entries.
        this.ccaddresses.add(address);
    }
    
    /**
     * Agrega otro correo que sera puesto en copia de la conversación.
     * @param address 
     */
    public void addCC(String address) {
        this.ccaddresses.add(address);
    }
    
    /**
     * Agrega un array de correos que sera puesto en copia de la conversación.
     * @param addresses 
     */
    public void setCCAddresses(String[] addresses) {
        for(int i = 0; i < addresses.length; i++) {
            this.ccaddresses.add(addresses[i]);
        }
    }
    
    /**
     * Establece un ArrayList de correos que sera puesto en copia de la conversación.
     * @param addresses 
     */
    public void setCCAdresses(ArrayList<String> addresses) {
        // Replaces the CC list with the caller's own instance.
        this.ccaddresses = addresses;
    }
    
    /**
     * Establece el correo para las respuestas a un mensaje.
     * @param address 
     */
    public void setReply(String address) {
        // Replaces any earlier reply-to addresses.
        this.replyaddresses = new ArrayList<>();
        this.replyaddresses.add(address);
    }
    
    /**
     * Agrega otro correo para las respuestas a un mensaje.
     * @param address 
     */
    public void addReply(String address) {
        this.replyaddresses.add(address);
    }
    
    /**
     * Agrega un array de correos para las respuestas a un mensaje.
     * @param addresses 
     */
    public void setReplies(String[] addresses) {
        // Appends and does not clear earlier entries.
        for(int i = 0; i < addresses.length; i++) {
            this.replyaddresses.add(addresses[i]);
        }
    }
    
    /**
     * Establece un ArrayList de correos para las respuestas a un mensaje.
     * @param addresses 
     */
    public void setReplies(ArrayList<String> addresses) {
        this.replyaddresses = addresses;
    }
    
    /**
     * Recibe el asunto del mensaje.
     * @param subject 
     */
    public void setSubject(String subject) {
        this.subject = subject;
    }
    
    /**
     * Recibe la ruta de la plantilla HTML, que se desea enviar por correo.
     * @param template 
     */
    public void setTemplate(File template) {
        this.template = template;
    }
    
    /**
     * Retorna el from del mensaje, el correo quien envia el mensaje.
     * @return 
     */
    public String getFrom() {
        return from;
    }
    
    /**
     * Establece un from para el mensaje.
     * @param from 
     */
    public void setFrom(String from) {
        this.from = from;
    }
    
    /**
     * Retorna el nombre que se ha sido establecido para el mensaje from.
     * @return 
     */
    public String getFromName() {
        return fromName;
    }
    
    /**
     * Establece un nombre para el mensaje from.
     * @param fromName 
     */
    public void setFromName(String fromName) {
        this.fromName = fromName;
    }
    
    /**
     * Genera la configuración que sera utilizada por défecto, para conectar el dominio al servidor SMTP.
     * @return 
     */
    protected Properties getProperties() {
        // A new Properties object is built on every call, and sendMail() builds a new Session from
        // it each time, so later changes take effect.
        this.properties = new Properties();
        this.properties.setProperty("mail.smtp.host", host);
        this.properties.setProperty("mail.smtp.port", port);
        // The SMTP envelope sender is taken from username, not from "from". Without a username it is
        // left unset, and sendMail() refuses to send.
        if(username != null){
            this.properties.setProperty("mail.smtp.from", username);
        }
        // Java Mail reads these flags as the strings "true" and "false".
        this.properties.setProperty("mail.smtp.starttls.enable", TLS ? "true" : "false");
        this.properties.setProperty("mail.smtp.auth", auth ? "true" : "false");
        return properties;
    }
    
    /**
     * Muestra la información de la librería.
     * @return 
     */
    public String info() {
        String info = "* BraveZo: Version 1.0\n"
            + "* Developer: mailsend-dev\n"
            + "* Email: contact@mailsend.example\n"
            + "* Site: http://www.mailsend.example";
        System.out.println(info);
        return info;
    }
    
}
