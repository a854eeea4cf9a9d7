package com.valdador.businesstrip.dto;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import lombok.Data;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Rates of one currency over a period, as the NBP API answers them.
 */
@Data
public class ExchangeDto {
    private String code;
    private List<RateDto> rates = new ArrayList<>();

    /**
     * Reads the observations of an ECB SDMX-XML answer. ECB gives currency units per 1 EUR, so
     * each mid is the value of one unit of the currency in EUR (1 / value).
     */
    public static ExchangeDto parseECBXml(String xml, String symbol) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        Document document = factory.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
        ExchangeDto exchange = new ExchangeDto();
        exchange.setCode(symbol);
        NodeList observations = document.getElementsByTagNameNS("*", "Obs");
        for (int i = 0; i < observations.getLength(); i++) {
            Element observation = (Element) observations.item(i);
            Element date = (Element) observation.getElementsByTagNameNS("*", "ObsDimension").item(0);
            Element value = (Element) observation.getElementsByTagNameNS("*", "ObsValue").item(0);
            RateDto rate = new RateDto();
            rate.setEffectiveDate(date.getAttribute("value"));
            rate.setMid(1 / Double.parseDouble(value.getAttribute("value")));
            rate.setExchangeSymbol(symbol);
            exchange.getRates().add(rate);
        }
        return exchange;
    }
}
