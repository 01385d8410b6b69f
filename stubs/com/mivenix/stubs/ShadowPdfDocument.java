/*
 * Stand-in for the platform's PDF renderer, which Robolectric does not have (a renderer is not
 * rebuilt here): a Robolectric shadow of android.graphics.pdf.PdfDocument, applied in tests and
 * runs through src/test/resources/robolectric.properties. Pages can be started, drawn on, finished
 * and written. Only text is kept: each string drawn on a page, at its place and size, in black
 * Helvetica. writeTo writes a plain PDF with one page per finished page, which a PDF reader shows.
 * Shapes, paths, colours and images are not drawn.
 */
package com.mivenix.stubs;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.pdf.PdfDocument;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(PdfDocument.class)
public class ShadowPdfDocument {
    private static final Charset WIN_ANSI = Charset.forName("windows-1252");

    /** The canvas a page hands out: keeps the text drawn on it as PDF text operators. */
    static class TextCanvas extends Canvas {
        final PdfDocument.PageInfo info;
        final StringBuilder ops = new StringBuilder();

        TextCanvas(PdfDocument.PageInfo info) { this.info = info; }

        @Override
        public void drawText(String text, float x, float y, Paint paint) {
            ops.append(String.format(Locale.US, "BT /F1 %.1f Tf %.1f %.1f Td (", paint.getTextSize(), x,
                info.getPageHeight() - y));
            for (char c : text.toCharArray()) {
                if (c == '(' || c == ')' || c == '\\') ops.append('\\');
                ops.append(WIN_ANSI.newEncoder().canEncode(c) ? c : '?');
            }
            ops.append(") Tj ET\n");
        }
    }

    private final List<TextCanvas> pages = new ArrayList<>();
    private TextCanvas current;
    private boolean closed;

    /** No native document and no close guard behind it. */
    @Implementation
    protected void __constructor__() {}

    @Implementation
    protected PdfDocument.Page startPage(PdfDocument.PageInfo info) {
        if (closed) throw new IllegalStateException("document is closed!");
        if (current != null) throw new IllegalStateException("current page not finished!");
        current = new TextCanvas(info);
        return ReflectionHelpers.callConstructor(PdfDocument.Page.class,
            ClassParameter.from(Canvas.class, current), ClassParameter.from(PdfDocument.PageInfo.class, info));
    }

    @Implementation
    protected void finishPage(PdfDocument.Page page) {
        if (closed) throw new IllegalStateException("document is closed!");
        if (current == null || page.getCanvas() != current) throw new IllegalStateException("invalid page");
        pages.add(current);
        current = null;
    }

    @Implementation
    protected void writeTo(OutputStream out) throws IOException {
        if (closed) throw new IllegalStateException("document is closed!");
        if (current != null) throw new IllegalStateException("current page not finished!");
        ByteArrayOutputStream pdf = new ByteArrayOutputStream();
        List<Integer> offsets = new ArrayList<>();
        StringBuilder kids = new StringBuilder();
        for (int i = 0; i < pages.size(); i++) kids.append(4 + 2 * i).append(" 0 R ");
        pdf.write("%PDF-1.4\n".getBytes(WIN_ANSI));
        object(pdf, offsets, "<< /Type /Catalog /Pages 2 0 R >>".getBytes(WIN_ANSI));
        object(pdf, offsets, ("<< /Type /Pages /Kids [" + kids + "] /Count " + pages.size() + " >>").getBytes(WIN_ANSI));
        object(pdf, offsets, "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica /Encoding /WinAnsiEncoding >>".getBytes(WIN_ANSI));
        for (int i = 0; i < pages.size(); i++) {
            PdfDocument.PageInfo info = pages.get(i).info;
            object(pdf, offsets, String.format(Locale.US, "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 %d %d] "
                + "/Resources << /Font << /F1 3 0 R >> >> /Contents %d 0 R >>",
                info.getPageWidth(), info.getPageHeight(), 5 + 2 * i).getBytes(WIN_ANSI));
            byte[] content = pages.get(i).ops.toString().getBytes(WIN_ANSI);
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            stream.write(("<< /Length " + content.length + " >>\nstream\n").getBytes(WIN_ANSI));
            stream.write(content);
            stream.write("\nendstream".getBytes(WIN_ANSI));
            object(pdf, offsets, stream.toByteArray());
        }
        int xref = pdf.size();
        StringBuilder tail = new StringBuilder("xref\n0 " + (offsets.size() + 1) + "\n0000000000 65535 f \n");
        for (int off : offsets) tail.append(String.format(Locale.US, "%010d 00000 n \n", off));
        tail.append("trailer\n<< /Size ").append(offsets.size() + 1).append(" /Root 1 0 R >>\nstartxref\n")
            .append(xref).append("\n%%EOF\n");
        pdf.write(tail.toString().getBytes(WIN_ANSI));
        pdf.writeTo(out);
    }

    private static void object(ByteArrayOutputStream pdf, List<Integer> offsets, byte[] body) throws IOException {
        offsets.add(pdf.size());
        pdf.write(((offsets.size()) + " 0 obj\n").getBytes(WIN_ANSI));
        pdf.write(body);
        pdf.write("\nendobj\n".getBytes(WIN_ANSI));
    }

    @Implementation
    protected void close() {
        closed = true;
        current = null;
    }
}
