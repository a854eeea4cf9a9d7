/*
 * Bean of PDF settings whose run flag stays null until set.
 */
package com.valdador.businesstrip.dto;

import lombok.Data;

@Data
public class PdfConfDto {
    private Boolean run;
    private String documentClass;
    private String templateName;
}
