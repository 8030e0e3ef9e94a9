/*
 * Holds one row of a preflight report, built from the attributes of a single XML start element and
 * read-only after construction; the controller displays its action, rule, result and page.
 */
package com.galvovex.cloudplatform.client.ui.common.pdf;

import java.util.Iterator;

import javax.xml.stream.events.Attribute;
import javax.xml.stream.events.StartElement;

class PreflightDetail
{
	private String id;

	private String action;

	private int pageNo;

	private String result;

	private String rule;

	private String plateColor;

	@SuppressWarnings("unchecked")
	public PreflightDetail(StartElement element)
	{
		Iterator<Attribute> attributes = element.getAttributes();
		while(attributes.hasNext())
		{
			Attribute attr = attributes.next();
			String attrName = attr.getName().getLocalPart();
			switch(attrName)
			{
				case "ID":
					id = attr.getValue();
					break;
				case "Action":
					action = attr.getValue();
					break;
				case "Page":
					pageNo = Integer.parseInt(attr.getValue());
					break;
				case "PDFValue":
					result = attr.getValue();
					break;
				case "PrelightRule":
					rule = attr.getValue();
					break;
				case "PlateColor":
					plateColor = attr.getValue();
					break;
			}
		}
	}

	public String getId()
	{
		return id;
	}

	public String getAction()
	{
		return action;
	}

	public int getPageNo()
	{
		return pageNo;
	}

	public String getResult()
	{
		return result;
	}

	public String getRule()
	{
		return rule;
	}

	public String getPlateColor()
	{
		return plateColor;
	}
}
