/*
 * Tests generating a trip summary: a .docx template with @-placeholders is built in a temporary
 * folder, and the host is started with that folder as templates.folder. settleWithSummary settles
 * a one-day trip whose action configuration turns on the summary PDF.
 * /businessTrip/generateAndLink is then called. The tests read the archive table, the text of the
 * archived PDF and the trip's document row.
 */
package com.valdador.businesstrip;

import static com.valdador.businesstrip.HostTestSupport.actionConf;
import static com.valdador.businesstrip.HostTestSupport.route;
import static com.valdador.businesstrip.HostTestSupport.saveActionConf;
import static com.valdador.businesstrip.HostTestSupport.settle;
import static com.valdador.businesstrip.HostTestSupport.settleRequest;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.test.web.servlet.MockMvc;

import hoststub.Host;

/** J11: the settled trip's summary generated from a .docx template, archived and linked to the process. */
class DocumentGenerationTest {

    /**
     * Shared by both tests and set once in start, so both run against the same host and database.
     */
    private static MockMvc mvc;

    @BeforeAll
    static void start() throws Exception {
        File templates = Files.createTempDirectory("templates").toFile();
        try (XWPFDocument docx = new XWPFDocument(); FileOutputStream out = new FileOutputStream(new File(templates, "podsumowanie.docx"))) {
            // @nr_delegacji and @dieta_kraj are filled from the settled trip, and @opis comes from
            // the process context that the first test writes.
            docx.createParagraph().createRun().setText("Rozliczenie delegacji służbowej nr @nr_delegacji");
            docx.createParagraph().createRun().setText("Dieta: @dieta_kraj, opis: @opis");
            docx.write(out);
        }
        // templates.folder points the host at the temporary folder, so a templateName such as
        // "podsumowanie" resolves to podsumowanie.docx inside it.
        HostTestSupport.start("templates.folder", templates.getPath());
        mvc = HostTestSupport.mvc();
    }

    private static void settleWithSummary(String id, String templateName) throws Exception {
        Map<String, Object> conf = actionConf(id, "kraj", "POLAND");
        // The summary PDF is configured with run true, documentClass "Delegacje" and the given
        // template name.
        conf.put("generatingSettlementSummaryPdf", Map.of("run", true, "documentClass", "Delegacje", "templateName", templateName));
        saveActionConf(conf);
        // Departure at 08:00 and return at 20:00 on 1 February make a 12-hour domestic trip by
        // train with 0 km.
        Map<String, Object> answer = settle(mvc, settleRequest(id, "kraj", "2023-02-01", "2023-02-02",
                List.of(route(1, "Warszawa", "2023-02-01 08:00", "Kraków", "2023-02-01 20:00", "Pociąg", "0")),
                List.of(Map.of("calodobowe_wyzywienie", "nie"))));
        // The settle answer is the assert message, so a failed settle shows its reason.
        assertEquals(true, answer.get("success"), String.valueOf(answer));
    }

    @Test
    void generatesSummaryAndLinksItToTheProcess() throws Exception {
        settleWithSummary("D/11/2023", "podsumowanie");
        // Stores opis in the context of process proc_1, the process that generateAndLink is given.
        Host.get().getContexts().write("proc_1", Map.of("opis", "szkolenie w Krakowie"));

        mvc.perform(post("/businessTrip/generateAndLink").param("processId", "proc_1").param("activityId", "proc_1_act")
                .param("type", "kraj").param("id", "D/11/2023"))
                .andExpect(jsonPath("$.success").value(true));

        // queryForMap throws unless exactly one row comes back, so this also checks that only one
        // document was archived.
        Map<String, Object> archived = Host.get().getJdbc().getJdbcTemplate()
                .queryForMap("select id, document_class, process_id, path from archive_documents");
        // Column names come back in upper case, so the map is read with upper-case keys.
        assertEquals("Delegacje", archived.get("DOCUMENT_CLASS"));
        assertEquals("proc_1", archived.get("PROCESS_ID"));
        try (PDDocument pdf = Loader.loadPDF(new File((String) archived.get("PATH")))) {
            String text = new PDFTextStripper().getText(pdf);
            // 12 hours: half the diet of 45
            assertTrue(text.contains("Rozliczenie delegacji służbowej nr D/11/2023"), text);
            // The diet is printed as 22.5, with a dot, in the generated PDF.
            assertTrue(text.contains("Dieta: 22.5, opis: szkolenie w Krakowie"), text);
        }
        // The id stored in doc_id_podsumowanie must equal the archive row's id, which links the
        // trip's document row to the archived PDF.
        assertEquals(String.valueOf(archived.get("ID")), Host.get().getJdbc().getJdbcTemplate()
                .queryForObject("select doc_id_podsumowanie from roz_del_dokument where nr_delegacji = 'D/11/2023'", String.class));
    }

    @Test
    void refusesUnknownTemplateName() throws Exception {
        // There is no brak.docx in the template folder, so generation fails.
        settleWithSummary("D/12/2023", "brak");

        mvc.perform(post("/businessTrip/generateAndLink").param("processId", "proc_1").param("activityId", "proc_1_act")
                .param("type", "kraj").param("id", "D/12/2023"))
                .andExpect(jsonPath("$.success").value(false))
                .andExpect(jsonPath("$.message").value("document.generate.errorMsg.incorrectTemplateName"));
        // Generation fails before the document row would be saved, so the trip has no
        // roz_del_dokument row.
        assertEquals(0, Host.get().getJdbc().getJdbcTemplate()
                .queryForObject("select count(*) from roz_del_dokument where nr_delegacji = 'D/12/2023'", Integer.class));
    }
}
