/* 替代品：ipu-common 的 Dom4jHelper（厂商包不可得），用 dom4j 的 SAXReader 读入，getAll 把元素转成 Map。 */
package com.ai.ipu.common.xml;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

public class Dom4jHelper {

	private final Document document;

	public Dom4jHelper(InputStream in) throws DocumentException {
		document = new SAXReader().read(in);
	}

	/**
	 * 根元素：{名称: [子元素], 名称_attr: {属性}}
	 */
	public HashMap<String, Object> getAll() {
		return toMap(document.getRootElement());
	}

	private HashMap<String, Object> toMap(Element element) {
		List<Map<String, Object>> children = new ArrayList<Map<String, Object>>();
		for (Object child : element.elements()) {
			children.add(toMap((Element) child));
		}
		Map<String, String> attrs = new HashMap<String, String>();
		for (Object attr : element.attributes()) {
			attrs.put(((Attribute) attr).getName(), ((Attribute) attr).getValue());
		}
		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put(element.getName(), children);
		map.put(element.getName() + "_attr", attrs);
		return map;
	}
}
