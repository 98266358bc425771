package com.torbetix.wptmobile.util;

import org.w3c.dom.CharacterData;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Utility class to get the text associated with an element
 *
 */
public class XmlTextUtility {
    /**
     * get the value associated with an element
     *
     * @param ele - XML element
     * @return text - value associated with the element or Empty String if it is blank
     */
    public String getElementText(Element ele) {
        String text = "";
        if (!CommonUtils.isNull(ele)) {
            CharacterData characterData;
            // Only the first child is read. Text, CDATA or a comment returns its data, and a child
            // element gives an empty string. For a<b/>c only a is returned.
            Node childNode = ele.getFirstChild();
            if (childNode instanceof CharacterData) {
                characterData = (CharacterData) childNode;
                text = characterData.getData();
            }
        }
        return text;
    }
}
