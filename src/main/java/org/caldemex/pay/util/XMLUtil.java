/*
 * Converts between a flat Map and a one-level XML document whose root is xml. mapToXml writes one
 * child element per entry, in the map's iteration order. getMapFromXML reads the root's element
 * children back into an insertion-ordered map. A round trip keeps the order but returns every
 * value as a string.
 */
package org.caldemex.pay.util;

import java.io.IOException;
import java.io.StringReader;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * 微信报文与Map互转
 */
public class XMLUtil {

    /**
     * @param params 参数，按其迭代顺序输出
     * @return 以 xml 为根、每项一个元素的报文
     */
    public static String mapToXml(Map<String, Object> params) {
        StringBuilder sb = new StringBuilder("<xml>");
        for (Map.Entry<String, Object> entry : params.entrySet()) {
            // String.valueOf writes null as the text null and numbers in decimal. The & is
            // replaced first, so the entities added afterwards are not escaped a second time.
            String text = String.valueOf(entry.getValue())
                    .replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
            // Keys are copied as they are, so each key must already be a valid element name.
            sb.append("<").append(entry.getKey()).append(">")
                    .append(text)
                    .append("</").append(entry.getKey()).append(">");
        }
        return sb.append("</xml>").toString();
    }

    /**
     * @param xml 报文
     * @return 根元素下每个子元素的名称与文本
     */
    public static Map<String, Object> getMapFromXML(String xml)
            throws IOException, ParserConfigurationException, SAXException {
        NodeList nodes = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new InputSource(new StringReader(xml)))
                .getDocumentElement().getChildNodes();
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < nodes.getLength(); i++) {
            Node node = nodes.item(i);
            // Only element children are kept, so whitespace text between elements is skipped. If a
            // name repeats, the later element's value replaces the earlier one.
            if (node.getNodeType() == Node.ELEMENT_NODE) {
                map.put(node.getNodeName(), node.getTextContent());
            }
        }
        return map;
    }
}
