// Stand-in for the school's server: makes the small documents it serves (one-page PDFs, solid PNGs).
package schoolserver;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

class Documentos {

    private static final Charset WIN_ANSI = Charset.forName("windows-1252");

    /** A valid one-page A4 PDF: the title in bold, then the lines (long ones wrapped). */
    static byte[] pdf(String titulo, List<String> lineas) {
        StringBuilder contenido = new StringBuilder("BT\n/F2 16 Tf\n50 790 Td\n(" + escapar(titulo) + ") Tj\n/F1 11 Tf\n0 -30 Td\n");
        for (String linea : partir(lineas, 90)) {
            contenido.append("(").append(escapar(linea)).append(") Tj\n0 -16 Td\n");
        }
        contenido.append("ET\n");
        byte[] stream = contenido.toString().getBytes(WIN_ANSI);

        String[] objetos = {
                "<< /Type /Catalog /Pages 2 0 R >>",
                "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
                "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Resources << /Font << /F1 4 0 R /F2 5 0 R >> >> /Contents 6 0 R >>",
                "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica /Encoding /WinAnsiEncoding >>",
                "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica-Bold /Encoding /WinAnsiEncoding >>",
                null // the content stream
        };
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        escribir(out, "%PDF-1.4\n");
        int[] posiciones = new int[objetos.length];
        for (int i = 0; i < objetos.length; i++) {
            posiciones[i] = out.size();
            escribir(out, (i + 1) + " 0 obj\n");
            if (objetos[i] != null) {
                escribir(out, objetos[i] + "\n");
            } else {
                escribir(out, "<< /Length " + stream.length + " >>\nstream\n");
                out.write(stream, 0, stream.length);
                escribir(out, "\nendstream\n");
            }
            escribir(out, "endobj\n");
        }
        int xref = out.size();
        escribir(out, "xref\n0 " + (objetos.length + 1) + "\n0000000000 65535 f \n");
        for (int posicion : posiciones) {
            escribir(out, String.format("%010d 00000 n \n", posicion));
        }
        escribir(out, "trailer\n<< /Size " + (objetos.length + 1) + " /Root 1 0 R >>\nstartxref\n" + xref + "\n%%EOF\n");
        return out.toByteArray();
    }

    private static List<String> partir(List<String> lineas, int ancho) {
        List<String> res = new ArrayList<>();
        for (String linea : lineas) {
            while (linea.length() > ancho) {
                int corte = linea.lastIndexOf(' ', ancho);
                if (corte <= 0) corte = ancho;
                res.add(linea.substring(0, corte));
                linea = linea.substring(corte).trim();
            }
            res.add(linea);
        }
        return res;
    }

    private static String escapar(String s) {
        return s.replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)");
    }

    private static void escribir(ByteArrayOutputStream out, String s) {
        byte[] b = s.getBytes(WIN_ANSI);
        out.write(b, 0, b.length);
    }

    /** A square PNG of one colour ("#rrggbb"). */
    static byte[] png(int lado, String color) {
        int rgb = Integer.parseInt(color.substring(1), 16);
        byte[] filas = new byte[lado * (1 + lado * 3)];
        int i = 0;
        for (int y = 0; y < lado; y++) {
            filas[i++] = 0; // filter: none
            for (int x = 0; x < lado; x++) {
                filas[i++] = (byte) (rgb >> 16);
                filas[i++] = (byte) (rgb >> 8);
                filas[i++] = (byte) rgb;
            }
        }
        Deflater deflater = new Deflater();
        deflater.setInput(filas);
        deflater.finish();
        ByteArrayOutputStream comprimido = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        while (!deflater.finished()) {
            comprimido.write(buf, 0, deflater.deflate(buf));
        }
        deflater.end();

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'}, 0, 8);
        ByteBuffer ihdr = ByteBuffer.allocate(13).putInt(lado).putInt(lado).put((byte) 8).put((byte) 2)
                .put((byte) 0).put((byte) 0).put((byte) 0);
        trozo(out, "IHDR", ihdr.array());
        trozo(out, "IDAT", comprimido.toByteArray());
        trozo(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    /** A PNG whose colour comes from the name, for images the data names only by path. */
    static byte[] pngDeNombre(int lado, String nombre) {
        return png(lado, String.format("#%06x", (nombre.hashCode() & 0x7f7f7f) + 0x303030));
    }

    private static void trozo(ByteArrayOutputStream out, String tipo, byte[] datos) {
        byte[] t = tipo.getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(datos);
        byte[] cabecera = ByteBuffer.allocate(8).putInt(datos.length).put(t).array();
        out.write(cabecera, 0, 8);
        out.write(datos, 0, datos.length);
        out.write(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array(), 0, 4);
    }
}
