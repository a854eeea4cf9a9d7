/*
 * Service contract over BusinessTripDocument entities that adds one operation taking process,
 * activity and business-trip identifiers.
 */
package com.valdador.businesstrip.document;

import com.valdador.pwfl.support.EditableService;

public interface BusinessTripDocumentService extends EditableService<BusinessTripDocument, String> {

    void prepareAndAttachPdfs(String processId, String activityId, String businessTripNumber) throws Exception;
}
