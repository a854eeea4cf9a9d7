package com.plusmpm.CUF.util.extension.DocTemplates2Pdf;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDType0Font;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.apache.poi.xwpf.usermodel.IBodyElement;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.apache.poi.xwpf.usermodel.XWPFTable;
import org.apache.poi.xwpf.usermodel.XWPFTableCell;
import org.apache.poi.xwpf.usermodel.XWPFTableRow;

import com.valdador.pwfl.util.ServiceFactory;

/**
 * Stand-in for the host's document renderer: fills a .docx template's placeholders and writes the
 * document as PDF. Plain: the text of the paragraphs (and table rows, cells side by side) line by
 * line on A4 pages, no layout or styles.
 */
public class PrepeareDoc {

    /** Fonts that show Polish characters, the first one found is used; without any, Helvetica without diacritics. */
    private static final String[] FONTS = {
            System.getProperty("java.home") + "/lib/fonts/DejaVuSans.ttf",
            "/usr/share/fonts/truetype/dejavu/DejaVuSans.ttf",
            "/usr/share/fonts/dejavu/DejaVuSans.ttf",
            "/usr/share/fonts/TTF/DejaVuSans.ttf",
            "/usr/share/fonts/truetype/liberation/LiberationSans-Regular.ttf" };
    private static final float FONT_SIZE = 11, LEADING = 15, MARGIN = 50;

    /**
     * Fills each placeholder (prefix and a name) with the value of that name in the external context,
     * else in the process's variables (a placeholder neither holds stays as written) and writes the
     * PDF at outputPath. The stand-in writes PDF only and does not use the variables, activity
     * and user its callers leave null.
     *
     * @return the output file, or null when there is no template at templatePath
     */
    public static File prepareDocument(String templatePath, String outputPath, Map<String, Object> externalContext,
            Map<String, Object> variables, String placeholderPrefix, String processId, String activityId,
            String userName, boolean pdf) throws Exception {
        if (!pdf) {
            throw new UnsupportedOperationException("The renderer stand-in writes PDF only");
        }
        File template = new File(templatePath);
        if (!template.isFile()) {
            return null;
        }
        Map<String, Object> processContext = ServiceFactory.getProcessService().getProcessContext(processId);
        Pattern placeholder = Pattern.compile(Pattern.quote(placeholderPrefix) + "([\\p{L}\\p{N}_]+)");
        List<String> lines = new ArrayList<>();
        try (InputStream in = new FileInputStream(template); XWPFDocument document = new XWPFDocument(in)) {
            for (String text : texts(document)) {
                Matcher m = placeholder.matcher(text);
                StringBuilder filled = new StringBuilder();
                while (m.find()) {
                    String name = m.group(1);
                    Object value = externalContext != null && externalContext.containsKey(name) ? externalContext.get(name)
                            : processContext.containsKey(name) ? processContext.get(name) : m.group();
                    m.appendReplacement(filled, Matcher.quoteReplacement(value == null ? "" : String.valueOf(value)));
                }
                m.appendTail(filled);
                for (String line : filled.toString().split("\\R", -1)) {
                    lines.add(line.replace('\t', ' ').replaceAll("\\p{Cntrl}", ""));
                }
            }
        }
        File output = new File(outputPath);
        writePdf(lines, output);
        return output;
    }

    /** The paragraphs' texts in document order, a table row as its cells' texts side by side. */
    private static List<String> texts(XWPFDocument document) {
        List<String> texts = new ArrayList<>();
        for (IBodyElement element : document.getBodyElements()) {
            if (element instanceof XWPFParagraph) {
                texts.add(((XWPFParagraph) element).getText());
            } else if (element instanceof XWPFTable) {
                for (XWPFTableRow row : ((XWPFTable) element).getRows()) {
                    List<String> cells = new ArrayList<>();
                    for (XWPFTableCell cell : row.getTableCells()) {
                        cells.add(cell.getText());
                    }
                    texts.add(String.join("    ", cells));
                }
            }
        }
        return texts;
    }

    private static void writePdf(List<String> lines, File output) throws IOException {
        try (PDDocument pdf = new PDDocument()) {
            PDFont font = font(pdf);
            float width = PDRectangle.A4.getWidth() - 2 * MARGIN;
            PDPageContentStream content = null;
            float y = 0;
            try {
                for (String line : lines) {
                    for (String part : wrap(shown(font, line), font, width)) {
                        if (content == null || y < MARGIN) {
                            if (content != null) {
                                content.endText();
                                content.close();
                            }
                            PDPage page = new PDPage(PDRectangle.A4);
                            pdf.addPage(page);
                            content = new PDPageContentStream(pdf, page);
                            content.beginText();
                            content.setFont(font, FONT_SIZE);
                            y = PDRectangle.A4.getHeight() - MARGIN;
                            content.newLineAtOffset(MARGIN, y);
                        } else {
                            content.newLineAtOffset(0, -LEADING);
                        }
                        content.showText(part);
                        y -= LEADING;
                    }
                }
                if (content == null) {
                    pdf.addPage(new PDPage(PDRectangle.A4));
                } else {
                    content.endText();
                }
            } finally {
                if (content != null) {
                    content.close();
                }
            }
            pdf.save(output);
        }
    }

    private static PDFont font(PDDocument pdf) throws IOException {
        for (String path : FONTS) {
            File file = new File(path);
            if (file.isFile()) {
                return PDType0Font.load(pdf, file);
            }
        }
        return new PDType1Font(Standard14Fonts.FontName.HELVETICA);
    }

    /** The line as the font can show it: without diacritics in Helvetica, '?' for a character it has no glyph for. */
    private static String shown(PDFont font, String line) {
        String plain = font instanceof PDType0Font ? line
                : Normalizer.normalize(line.replace('ł', 'l').replace('Ł', 'L'), Normalizer.Form.NFD).replaceAll("\\p{M}", "");
        StringBuilder shown = new StringBuilder();
        plain.codePoints().forEach(c -> {
            try {
                font.encode(new String(Character.toChars(c)));
                shown.appendCodePoint(c);
            } catch (IllegalArgumentException | IOException e) {
                shown.append('?');
            }
        });
        return shown.toString();
    }

    /** The line split at spaces into parts that fit the width (a word wider than the width stays whole). */
    private static List<String> wrap(String line, PDFont font, float width) throws IOException {
        List<String> parts = new ArrayList<>();
        StringBuilder part = new StringBuilder();
        for (String word : line.split(" ", -1)) {
            String longer = part.length() == 0 ? word : part + " " + word;
            if (part.length() > 0 && font.getStringWidth(longer) / 1000 * FONT_SIZE > width) {
                parts.add(part.toString());
                part = new StringBuilder(word);
            } else {
                part = new StringBuilder(longer);
            }
        }
        parts.add(part.toString());
        return parts;
    }
}
