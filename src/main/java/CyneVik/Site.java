/*
 * Holds a named site with a path and item site value, built directly or parsed from a site XML
 * fragment, and written back out by toXml.
 */
package CyneVik;

import AccuServerBase.Utility;

public class Site {
	public String name;
	public String path;
	public String itemSite;
	
	public Site(String name, String path) {
		this.name = name;		
		this.path = path;
		// Empty when the site is built from a name and path alone.
		this.itemSite = "";
	}
	
	public Site(String siteXml) {
		this.name = Utility.getElement("name", siteXml);
		this.path = Utility.getElement("path", siteXml);
		this.itemSite = Utility.getElement("itemSite", siteXml);
	}
	
	@Override
	public boolean equals(Object obj) {
		// Two sites are equal when their names match ignoring case; path and itemSite are not
		// compared.
		Site source = (Site) obj;
		return source.name.compareToIgnoreCase(this.name) == 0;
	}
	
	public String toXml() {
		return "<site>" + 
				"<name>" + this.name + "</name>" + 
				"<path>" + this.path + "</path>" + 
				"<itemSite>" + this.itemSite + "</itemSite>" + 
				"</site>";
	}
}
