/*
 * Stand-in part: a Robolectric shadow of android.graphics.pdf.PdfDocument, which has no native
 * backing under Robolectric. Each page's Canvas draws into a bitmap (Robolectric's native
 * graphics), and writeTo writes those pages as a real PDF file through Apache PDFBox, one image
 * per page at the page's size.
 */
package com.example.android.bluetoothchat.stubs;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.pdf.PdfDocument;

import java.awt.image.BufferedImage;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(PdfDocument.class)
public class ShadowPdfDocument {
    private final Map<PdfDocument.Page, Bitmap> open = new HashMap<>();
    private final List<Bitmap> pages = new ArrayList<>();
    private final List<PdfDocument.PageInfo> infos = new ArrayList<>();

    @Implementation
    protected void __constructor__() {}

    @Implementation
    protected PdfDocument.Page startPage(PdfDocument.PageInfo info) {
        Bitmap bitmap = Bitmap.createBitmap(info.getPageWidth(), info.getPageHeight(), Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        PdfDocument.Page page = ReflectionHelpers.callConstructor(PdfDocument.Page.class,
                ClassParameter.from(Canvas.class, new Canvas(bitmap)),
                ClassParameter.from(PdfDocument.PageInfo.class, info));
        open.put(page, bitmap);
        return page;
    }

    @Implementation
    protected void finishPage(PdfDocument.Page page) {
        pages.add(open.remove(page));
        infos.add(page.getInfo());
    }

    @Implementation
    protected List<PdfDocument.PageInfo> getPages() {
        return new ArrayList<>(infos);
    }

    @Implementation
    protected void writeTo(OutputStream out) throws java.io.IOException {
        try (PDDocument pdf = new PDDocument()) {
            for (Bitmap b : pages) {
                int w = b.getWidth(), h = b.getHeight();
                int[] argb = new int[w * h];
                b.getPixels(argb, 0, w, 0, 0, w, h);
                BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
                image.setRGB(0, 0, w, h, argb, 0, w);
                PDPage page = new PDPage(new PDRectangle(w, h));
                pdf.addPage(page);
                PDImageXObject xo = LosslessFactory.createFromImage(pdf, image);
                try (PDPageContentStream content = new PDPageContentStream(pdf, page)) {
                    content.drawImage(xo, 0, 0, w, h);
                }
            }
            pdf.save(out);
        }
    }

    /**
     * Empty, so calls after close still work, where Android's PdfDocument throws
     * IllegalStateException.
     */
    @Implementation
    protected void close() {}
}
