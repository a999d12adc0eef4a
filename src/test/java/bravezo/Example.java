package bravezo;

import java.io.File;

/**
 * Ejemplo: envía la plantilla indicada a un destinatario.
 * Argumentos: host puerto usuario contraseña destinatario asunto ruta/index.html
 */
public class Example {

    public static void main(String[] args) {
        // Expects seven arguments in the documented order. Fewer throw
        // ArrayIndexOutOfBoundsException.
        JJMailProperties properties = new JJMailProperties(args[0], true, args[1], true, args[2], args[3]);
        properties.setAddress(args[4]);
        properties.setSubject(args[5]);
        properties.setTemplate(new File(args[6]));
        System.out.println("sendMail: " + new BraveZo().sendMail(properties));
    }

}
