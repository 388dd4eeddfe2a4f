/*
 * Extends PDF-to-XHTML text extraction with image analysis. While the PDF streams to a SAX
 * handler, each painted image XObject is checked for size. If it is large enough, it is written to
 * a temporary PNG and passed to OSR. Images that cover most of the page or its width also go to
 * the external OCR tool, and both results are emitted as extra elements. When
 * options.runOsrOnRenderedPDF is set, each page is instead rendered at maxDPI when it ends, and
 * OSR runs on that bitmap rather than on single images. All work is limited to pages from
 * options.startPage to options.endPage, and OCR is turned off for PDFs whose creator or producer
 * points to paper capture.
 */
package beldetia.naming.document;

import beldetia.naming.document.osr.OSR;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.Writer;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.imageio.ImageIO;

import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.graphics.xobject.PDXObject;
import org.apache.pdfbox.pdmodel.graphics.xobject.PDXObjectImage;
import org.apache.pdfbox.util.Matrix;
import org.apache.pdfbox.util.PDFOperator;
import org.apache.pdfbox.util.PositionWrapper;
import org.apache.pdfbox.util.TextPosition;
import org.apache.tika.exception.TikaException;
import org.apache.tika.metadata.Metadata;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;

public class D2SPDF2XHTML extends PDF2XHTML {

    private D2S.Options options;
    /**
     * Fixed at construction: true when the metadata points to paper capture or OCR is switched
     * Off. The Default setting still allows OCR.
     */
    private boolean skipOCR;
    /**
     * Images under 40 pixels on either side, or covering under 1% of the page area, are dropped
     * before any temp file is written.
     */
    private static final int minPixels = 40;
    private static final double minPageRatio = 0.01;
    private static final int maxDPI = 300;
    private static final int targetDPI = 300;
    /**
     * One OCR engine is shared by all instances. Its availability is probed once, when the class
     * is loaded, and is not checked again.
     */
    private static final OCR ocr = new TesseractProcessOCR();
    private static final boolean ocrAvailable = ocr.isAvailable();
    private static final Logger logger = Logger.getLogger(D2SPDF2XHTML.class.getName());

    public static void process(PDDocument document,
            ContentHandler handler, Metadata metadata,
            boolean extractAnnotationText, boolean enableAutoSpace,
            boolean suppressDuplicateOverlappingText,
            boolean sortByPosition, D2S.Options options)
            throws SAXException, TikaException {
        try {
            // writeText needs a Writer, but everything the caller gets arrives through the
            // ContentHandler, so this Writer discards all that is written to it.
            Writer dummy = new Writer() {
                @Override
                public void write(char[] cbuf, int off, int len) {
                }

                @Override
                public void flush() {
                }

                @Override
                public void close() {
                }
            };
            D2SPDF2XHTML strip = new D2SPDF2XHTML(handler,
                    metadata, extractAnnotationText, enableAutoSpace,
                    suppressDuplicateOverlappingText, sortByPosition, options);
            strip.writeText(document, dummy);
        } catch (IOException ex) {
            // SAX errors raised inside the handler arrive wrapped in IOException. They are
            // unwrapped so callers see the handler's own exception; any other I/O failure becomes
            // a TikaException.
            if (ex.getCause() instanceof SAXException) {
                throw (SAXException) ex.getCause();
            }
            throw new TikaException("Unable to extract PDF content", ex);
        }
    }

    protected D2SPDF2XHTML(ContentHandler handler,
            Metadata metadata, boolean extractAnnotationText,
            boolean enableAutoSpace, boolean suppressDuplicateOverlappingText,
            boolean sortByPosition, D2S.Options options) throws IOException {
        super(handler, metadata, extractAnnotationText, enableAutoSpace,
                suppressDuplicateOverlappingText, sortByPosition);
        this.setDropThreshold(3);
        this.options = options;
        // OCR is skipped when the PDF looks paper-captured or when enableOCR is explicitly Off.
        this.skipOCR = skipOCR(metadata) || (options.enableOCR == D2S.Options.OnOffDefault.Off);
    }

    /**
     * @return true, if this PDF is probably created via paper capture or OCR.
     * In this case character recognition is skipped.
     */
    private boolean skipOCR(Metadata metadata) {
        String creator = metadata.get("creator");
        return (isPaperCapture(creator) || isPaperCapture(metadata.get("producer")));
    }
    
    private static boolean isPaperCapture(String creator) {
        if(creator == null){
            return false;
        }
        if ((creator.startsWith("Acrobat ") || creator.startsWith("Adobe Acrobat "))
                && creator.contains(" Capture Plug-in")) {
            return true;
        }
        if (creator.contains("ExperVision")) {
            return true;
        }
        return false;
    }

    @Override
    protected void endPage(PDPage page) throws IOException {
        // Rendered-page OSR runs before super.endPage, while the page is still current, and only
        // for pages inside the requested range.
        if (options.runOsrOnRenderedPDF && !outsidePageRange()) {
            if (shouldUseOSR()) {
                runOsrOnRenderedPage(page);
            }
        }

        super.endPage(page);
    }

    /**
     * reads out PDF page as image (bitmap) and runs OSR on it by
     * {@link #doOSR(java.io.File, int)}.
     */
    private void runOsrOnRenderedPage(PDPage page) throws IOException {
        // TYPE_USHORT_565_RGB stores 16 bits per pixel (5 red, 6 green, 5 blue), so a full page
        // rendered at 300 dpi stays smaller than a 24-bit image.
        int type = BufferedImage.TYPE_USHORT_565_RGB;
        int dpi = maxDPI;
        BufferedImage rgbImage = page.convertToImage(type, dpi);
        // A dpi of 0 is never above maxDPI, so writeTemp writes the bitmap as rendered, without
        // resizing.
        File tmp = writeTemp(rgbImage, 0); // force dpi as we're at the desired dpi already
        try {
            // An interrupt during OSR becomes StopD2SException so the whole extraction stops. The
            // temp file is still removed unless keepImages is set.
            doOSR(tmp, dpi);
        } catch (InterruptedException ie) {
            throw new D2S.StopD2SException(ie);
        } finally {
            if (!options.keepImages) {
                tmp.delete();
            }
        }
    }

    @Override
    protected void writeParagraphStart() throws IOException {
        if (!outsidePageRange() && options.enableText) {
            logger.finest("Paragraph");
        }
        super.writeParagraphStart();
    }

    /**
     * avoid spurious paragraph separation
     */
    @Override
    protected void isParagraphSeparation(PositionWrapper lastLineWrapper, PositionWrapper pos, PositionWrapper nextPosition, float yGap) {
        TextPosition lastCharPosition = getTextPosition(lastLineWrapper);
        TextPosition nextCharPosition = getTextPosition(nextPosition);

        // A negative difference means the next line starts to the right of the last line's
        // character (e.g. 100 − 250 = −150). In that case no paragraph break is made and the
        // superclass is not consulted.
        if (lastCharPosition.getXDirAdj() - nextCharPosition.getXDirAdj() < 0) {
            if (!outsidePageRange() && options.enableText) {
                logger.finer("Avoid spurious paragraph separation");
            }
            return;
        }
        super.isParagraphSeparation(lastLineWrapper, pos, nextPosition, yGap);
    }

    /**
     * Searches images in document.
     */
    @Override
    protected void processOperator(PDFOperator operator, List<COSBase> operands) throws IOException {
        // The superclass handles every operator first. Image handling is an addition on top,
        // skipped outside the page range or when neither OCR nor OSR can run.
        super.processOperator(operator, operands);
        if (!imageProcessingNeeded()) {
            return;
        }
        String operation = operator.getOperation();
        if (!operation.equals("Do")) {
            // not an XObject invocation
            return;
        }
        // For Do, the single operand names an entry in the current resources' XObject dictionary.
        // Form XObjects fall through because they are not PDXObjectImage.
        COSName objectName = (COSName) operands.get(0);
        PDXObject xobject = (PDXObject) getResources().getXObjects().get(objectName.getName());
        if (xobject instanceof PDXObjectImage) {
            // StopD2SException is rethrown before the broader clauses can catch it, so a stop
            // request is never swallowed. Any other failure on one image is only logged, and
            // extraction goes on with the rest of the document.
            try {
                processImage((PDXObjectImage) xobject);
            } catch (InterruptedException ie) {
                throw new D2S.StopD2SException(ie);
            } catch (D2S.StopD2SException ie) {
                throw ie;
            } catch (RuntimeException re) {
                logger.log(Level.WARNING, "Failure to process image inside document", re);
            } catch (IOException ie) {
                logger.log(Level.WARNING, "Failure to process image inside document", ie);
            } catch (Error e) {
                logger.log(Level.SEVERE, "Failure to process image inside document", e);
            }
        }
    }

    /**
     * Checks if current page is to be processed.
     *
     * @return true if not within the requested page range
     */
    private boolean outsidePageRange() {
        // Both bounds are inclusive: with startPage 2 and endPage 4, pages 2, 3 and 4 are
        // processed.
        return getCurrentPageNo() < options.startPage
                || getCurrentPageNo() > options.endPage;
    }

    /**
     * Processes an image inside PDF: runs OSR on it and, for big images,
     * OCR as well.
     */
    private void processImage(PDXObjectImage image) throws IOException, InterruptedException {
        PDPage currentPage = getCurrentPage();
        // matrix to determine the scale factor based on the page size.
        Matrix ctm = getGraphicsState().getCurrentTransformationMatrix();
        // An image XObject is drawn into the unit square, so the CTM scale factors are its painted
        // width and height in points. abs drops any mirroring.
        float ctmXScale = ctm.getXScale(); // in points
        float ctmYScale = ctm.getYScale(); // in points
        float sx = Math.abs(ctmXScale);
        float sy = Math.abs(ctmYScale);
        float scaleFraction = sx * sy;

        PDRectangle mediaBox = currentPage.findMediaBox();
        float pageArea = mediaBox.getHeight() * mediaBox.getWidth();
        // Example on an A4 media box of 595×842 points (area about 501,000): an image drawn at
        // 100×50 points gives 5,000 / 501,000 ≈ 0.0099. That is below minPageRatio, so the image
        // is skipped.
        float pageFraction = scaleFraction / pageArea;
        float widthFraction = sx / mediaBox.getWidth();

        // Pixels per inch of painted width: 1200 px drawn 288 points wide spans 288/72 = 4 inches,
        // so 300 dpi.
        int dpi = (int) (image.getWidth() / (sx / 72));

        int width = image.getWidth();
        int height = image.getHeight();
        
        if (logger.isLoggable(Level.FINE)) {
            logger.fine(String.format("Image size: %.2f×%.2f, %d×%dpx (%d dpi), %.2f%% of the page, %.2f%% of the width",
                    sx, sy, width, height, dpi, pageFraction*100, widthFraction*100));
        }

        if (width < minPixels || height < minPixels) {
            return;
        }
        if (pageFraction < minPageRatio) {
            return;
        }

        // process by OSR
        File tmp = null;
        try {
            // Embedded images go through OSR only when whole-page OSR is off, so page content is
            // not recognised twice. Here -1 is passed, whereas the rendered-page path passes the
            // render dpi.
            if (shouldUseOSR() && !options.runOsrOnRenderedPDF) {
                tmp = writeTemp(image, dpi);
                doOSR(tmp, -1);
            }
            // process by OCR
            if (options.enableText && (pageFraction > 0.8f || widthFraction > 0.7f) // a big picture, probably a text
                    && !skipOCR && ocrAvailable) {
                // OCR is reached only for images over 80% of the page area or over 70% of its
                // width (e.g. 450 of 595 points wide gives 0.756). The file written for OSR is
                // reused when there is one.
                if(tmp == null) {
                    // maxDPI is not above maxDPI, so this writes the image at its own pixel size
                    // without scaling.
                    tmp = writeTemp(image, maxDPI); // force resample once
                }
                String out = ocr.process(tmp);
                try {
                    // OCR text is wrapped in a d2s:ocr element. A SAXException is rewrapped
                    // because this method may only throw IOException or InterruptedException.
                    handler.startElement("d2s:ocr");
                    writeString(out);
                    handler.endElement("d2s:ocr");
                } catch (SAXException ex) {
                    throw new IOException("Could not start/end ocr element", ex);
                }
            }
        } finally {
            // The temporary file is shared by OSR and OCR, so it is deleted only after both are
            // done, or one has failed.
            if(tmp != null && !options.keepImages) {
                tmp.delete();
            }
        }
    }

    private boolean imageProcessingNeeded() {
        if (outsidePageRange()) {
            return false;
        }
        // This is true even when OCR will later be skipped for enableText, size or skipOCR;
        // processImage makes those checks.
        return ocrAvailable || shouldUseOSR();
    }

    /**
     * Whether an image is to be parsed by an OSR tool.
     */
    private boolean shouldUseOSR() {
        return OSR.isOSREnabled(options);
    }

    /**
     * runs Optical Structure Recognition on a temporary file
     *
     * @param tmp image file
     */
    private void doOSR(File tmp, int dpi) throws IOException, InterruptedException {
        // A null OSR result emits nothing. Otherwise the text becomes the character content of an
        // sdf element with type OSR.
        String osrOutput = OSR.process(tmp, options, dpi);
        if (osrOutput != null) {
            try {
                handler.startElement("sdf", "type", "OSR");
                handler.characters(osrOutput);
                handler.endElement("sdf");
            } catch (SAXException e) {
                throw new IOException(e);
            }
        }
    }

    /**
     * @return temporary png file of the image
     */
    private File writeTemp(PDXObjectImage image, int dpi) throws IOException {
        BufferedImage rgbImage = image.getRGBImage();
        if (logger.isLoggable(Level.FINEST)) {
            logger.finest("Got BufferedImage " + rgbImage.getWidth() + "×" + rgbImage.getHeight());
        }
        return writeTemp(rgbImage, dpi);
    }
    
    /**
     * Scales the image from fromDpi to toDpi.
     * @pre toDpi < fromDpi # downscaling
     * @return a resized image
     */
    private static BufferedImage resize(final BufferedImage img, final int fromDpi, final int toDpi) {
        // get aliased scaled image
        int newWidth = img.getWidth() * toDpi / fromDpi;
        // Integer arithmetic multiplies before dividing: 2400 px going from 600 to 300 dpi gives
        // 2400 × 300 / 600 = 1200. Remainders are truncated.
        int newHeight = img.getHeight() * toDpi / fromDpi;
        if (logger.isLoggable(Level.FINER)) {
            logger.finer("Resizing image from " + img.getWidth() + "×" + img.getHeight()
                    + " to " + newWidth + "×" + newHeight);
        }
        BufferedImage scaledImage = new BufferedImage(newWidth, newHeight, img.getType());
        Graphics2D g2d = scaledImage.createGraphics();
        // drawImage with a target size does the scaling. Disposing the Graphics2D releases it
        // before the image is returned.
        g2d.drawImage(img, 0, 0, newWidth, newHeight, null);
        g2d.dispose();
        return scaledImage;
    }

    /**
     * Writes as a png, if dpi > maxDPI, resamples to lower dpi.
     */
    public static File writeTemp(BufferedImage rgbImage, int dpi) throws IOException {
        rgbImage = ImageColorModelFixer.fixColorModel(rgbImage, false);

        // Only downscaling happens here: 600 dpi input is reduced to 300, while 150, 0 or -1 leave
        // the image untouched.
        if (dpi > maxDPI) {
            rgbImage = resize(rgbImage, dpi, maxDPI);
        }
        return writeTemp(rgbImage);
    }

    public static File writeTemp(BufferedImage rgbImage) throws IOException {
        // The caller owns the returned file and must delete it. Both callers here do so in finally
        // blocks unless keepImages is set.
        File tmp = File.createTempFile("BeldeTia-image", ".png");
        ImageIO.write(rgbImage, "png", tmp);
        return tmp;
    }
}
