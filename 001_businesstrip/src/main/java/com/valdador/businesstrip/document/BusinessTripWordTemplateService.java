/*
 * Fills a stored document template for one process and writes the result to a given file, as PDF
 * or another format. The template is found by name through the DocumentTemplateService taken from
 * ServiceFactory when the object is built. Its path, the context map and the process id then go to
 * PrepeareDoc.prepareDocument. Nothing is returned; failures surface only as exceptions.
 */
package com.valdador.businesstrip.document;

import com.plusmpm.CUF.util.extension.DocTemplates2Pdf.PrepeareDoc;
import com.plusmpm.database.DocumentTemplateTable;
import com.valdador.businesstrip.exception.DMException;
import com.valdador.cuf.template.WordTemplateService;
import com.valdador.pwfl.archive.DocumentTemplateService;
import com.valdador.pwfl.util.ServiceFactory;

import java.io.File;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class BusinessTripWordTemplateService {

	private Logger log = LoggerFactory.getLogger(BusinessTripWordTemplateService.class);
	private DocumentTemplateService templateService = ServiceFactory.getDocumentTemplateService();

	public void generateForProcess(File output, String templateName, String processId,
			WordTemplateService.OutputFormat format, Map<String, Object> externalContext) throws Exception {
		DocumentTemplateTable template = templateService.getByName(templateName);

		if (template == null) {
			log.error("Dokument szablonu o nazwie [{}] nie został znaleziony.", templateName);
			throw new IllegalArgumentException("document.generate.errorMsg.incorrectTemplateName");
		}

		String templatePath = template.getTemplatePath();
		String outputPath = output.getAbsolutePath();
		// Only the PDF format passes true as the last argument; any other format passes false.
		File file = PrepeareDoc.prepareDocument(templatePath, outputPath, externalContext, null, "@", processId, null,
				null, format == WordTemplateService.OutputFormat.PDF);//true dla pdf
		// A null file from prepareDocument is treated as a bad template location and ends in
		// DMException.
		if (file == null) {
			throw new DMException("document.generate.errorMsg.incorrectTemplateLocation");
		}
	}

}
