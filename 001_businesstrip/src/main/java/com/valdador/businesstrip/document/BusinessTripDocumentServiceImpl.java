/*
 * Builds the PDF documents of a stored business trip and attaches them to a workflow process.
 * prepareAndAttachPdfs reads the trip's action configuration and the trip, then flattens the trip
 * into a map for the templates. For each PDF whose run flag is on, generateAndAttach renders a
 * Word template to a temporary PDF and archives it. The returned archive id is stored in the
 * trip's single document row, which is created or updated and is keyed by the trip number.
 */
package com.valdador.businesstrip.document;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.valdador.businesstrip.BusinessTripService;
import com.valdador.businesstrip.config.Configuration;
import com.valdador.businesstrip.config.data.ActionConf;
import com.valdador.businesstrip.config.data.PdfConf;
import com.valdador.businesstrip.database.model.BusinessTrip;
import com.valdador.businesstrip.exception.DMException;
import com.valdador.cuf.template.WordTemplateService;
import com.valdador.pwfl.util.EditableServiceImpl;
import com.valdador.pwfl.util.ServiceFactory;

import java.io.File;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class BusinessTripDocumentServiceImpl extends EditableServiceImpl<BusinessTripDocument, String, BusinessTripDocumentDao>
        implements BusinessTripDocumentService {

    @Autowired
    private BusinessTripWordTemplateService businessTripWordTemplateService;

    @Autowired
    private BusinessTripService businessTripService;

    /**
     * Stores the DAO in the inherited dao field, because this class declares no dao field of its
     * own.
     */
    @Autowired
    public void setDao(BusinessTripDocumentDao dao) {
        this.dao = dao;
    }

    /**
     * Generates the settlement summary and, when configured, the vehicle record card of the stored
     * trip, attaches them to the process and keeps their document ids.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    @SuppressWarnings("unchecked")
    public void prepareAndAttachPdfs(String processId, String activityId, String businessTripNumber) throws Exception {
        // The action configuration is read before the trip is loaded, and both summary and card
        // settings are taken from it; getSummaryPdf() and getCardPdf() must not return null, since
        // their results are dereferenced.
        ActionConf actionConf = Configuration.getActionConf(businessTripNumber);
        BusinessTrip businessTrip = businessTripService.get(businessTripNumber);
        // A missing trip stops the method before any file is generated, with the message key
        // read.errorMsg.
        if (businessTrip == null) {
            throw new DMException("read.errorMsg");
        }
        // Jackson turns the trip bean into a property-name to value map, and each template call
        // receives this same map as its external context.
        Map<String, Object> externalContext = new ObjectMapper().convertValue(businessTrip, Map.class);

        // There is one document row per trip number, so an existing row is reused and only the ids
        // of the PDFs generated this time are overwritten.
        BusinessTripDocument document = get(businessTripNumber);
        boolean isNew = document == null;
        if (isNew) {
            document = new BusinessTripDocument();
            document.setNr_delegacji(businessTripNumber);
        }
        // Boolean.TRUE.equals treats a null run flag the same as false, so the PDF is skipped.
        if (Boolean.TRUE.equals(actionConf.getSummaryPdf().getRun())) {
            document.setDoc_id_podsumowanie(generateAndAttach(actionConf.getSummaryPdf(), processId, externalContext));
        }
        if (Boolean.TRUE.equals(actionConf.getCardPdf().getRun())) {
            document.setDoc_id_karta_ewidencji(generateAndAttach(actionConf.getCardPdf(), processId, externalContext));
        }
        // isNew selects insert or update; if generation throws earlier, the method never reaches
        // this step and no row is written.
        if (isNew) {
            save(document);
        } else {
            update(document);
        }
    }

    /**
     * Renders the template named in pdfConf for the process into a temporary PDF, archives it
     * under the configured document class and returns the id that the archive service gives back.
     */
    private String generateAndAttach(PdfConf pdfConf, String processId, Map<String, Object> externalContext) throws Exception {
        // The template name is also the temp-file prefix, and File.createTempFile throws
        // IllegalArgumentException when a prefix is shorter than three characters.
        File output = File.createTempFile(pdfConf.getTemplateName(), ".pdf");
        try {
            businessTripWordTemplateService.generateForProcess(output, pdfConf.getTemplateName(), processId,
                    WordTemplateService.OutputFormat.PDF, externalContext);
            return ServiceFactory.getArchiveService().addDocument(pdfConf.getDocumentClass(), output, processId);
        } finally {
            // Runs whether rendering or archiving succeeds or throws, so the temporary PDF does
            // not remain after the call.
            output.delete();
        }
    }
}
