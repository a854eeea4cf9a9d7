package com.valdador.cuf.template;

/** Stand-in for the host's document template service: the output formats it knows. */
public class WordTemplateService {

    public enum OutputFormat {
        PDF
    }
}
