/*
 * Holds the settings for one accounting link: file and account names, a country code, a set of
 * on/off options and a list of Site entries. An instance is either built empty and filled through
 * setters, or parsed from XML with one element per field. toXml writes the same element names back
 * out, so its output uses the tags the XML constructor reads for the scalar fields. Getters return
 * stored values unchanged, and the sites list is shared with callers rather than copied.
 */
package LansaVo;

import AccuServerBase.Utility;

import CyneVik.Site;

import java.util.ArrayList;
import java.util.Vector;

public class QbConfiguration {

	/**
	 * The string fields stay null until the XML constructor or a setter fills them.
	 */
	String companyPath;
	String inventoryAdjustmentsGlAccount;
	String newItemAssetAccount;
	String newItemCOGSAccount;
	String countryCode;
	boolean summarizeAllCashSales;
	boolean pretest;
	boolean noUpdateQbCustomers;
	boolean usesFullName;	
	boolean useInvoiceNumber;
	boolean usePaymentItems;
	boolean hasLiveAccounting;
	/**
	 * Both constructors create this list, so toXml can loop over it unless setSites later replaces
	 * it with null.
	 */
	ArrayList<Site> sites;
	
	/**
	 * Only the list is set here, so the strings stay null and the booleans stay false; toXml then
	 * writes the text "null" inside each string element.
	 */
	public QbConfiguration(){
		sites = new ArrayList<Site>();
	}	
	
	/**
	 * Each field is read by the same element name that toXml writes, e.g. pretest from the pretest
	 * element. Every element named site becomes one Site built from that element's own XML, added
	 * in the order getElementList returns them.
	 */
	public QbConfiguration(String xml) {
		companyPath = Utility.getElement("companyPath", xml);
		inventoryAdjustmentsGlAccount = Utility.getElement("inventoryAdjustmentsGlAccount", xml);
		newItemAssetAccount = Utility.getElement("newItemAssetAccount", xml);
		newItemCOGSAccount = Utility.getElement("newItemCOGSAccount", xml);
		countryCode = Utility.getElement("countryCode", xml);
		summarizeAllCashSales = Utility.getBooleanElement("summarizeAllCashSales", xml);
		pretest = Utility.getBooleanElement("pretest", xml);
		noUpdateQbCustomers = Utility.getBooleanElement("noUpdateQbCustomers", xml);
		usesFullName = Utility.getBooleanElement("usesFullName", xml);
		useInvoiceNumber = Utility.getBooleanElement("useInvoiceNumber", xml);
		usePaymentItems = Utility.getBooleanElement("usePaymentItems", xml);
		hasLiveAccounting = Utility.getBooleanElement("hasLiveAccounting", xml);
		Vector<String> siteXmls = Utility.getElementList("site",xml);
		sites = new ArrayList<Site>();
		for(String siteXml : siteXmls){
			sites.add(new Site(siteXml));
		}
	}
	

	public void setCompanyPath(String companyPath) {
		this.companyPath = companyPath; 
	}
	
	/**
	 * The field and its XML element are named inventoryAdjustmentsGlAccount even though this
	 * setter and its getter say AdjustmentAccount.
	 */
	public void setAdjustmentAccount(String inventoryAdjustmentsGlAccount) {
		this.inventoryAdjustmentsGlAccount = inventoryAdjustmentsGlAccount; 
	}
	
	public void setNewItemAssetAccount(String newItemAssetAccount) {
		this.newItemAssetAccount = newItemAssetAccount; 
	}
	
	public void setNewItemCOGSAccount(String newItemCOGSAccount) {
		this.newItemCOGSAccount = newItemCOGSAccount; 
	}
	
	public void setCountryCode(String countryCode) {
		this.countryCode = countryCode;
	}
	
	public void setSummarizeAllCashSales(boolean summarizeAllCashSales) {
		this.summarizeAllCashSales = summarizeAllCashSales; 
	}
	
	/**
	 * The argument is stored unchanged; isPretest returns it and toXml writes it as the pretest
	 * element.
	 */
	public void setPretestOff(boolean pretest) {
		this.pretest = pretest; 
	}
	
	public void setNoUpdateExistingQBCustomers(boolean noUpdateQbCustomers) {
		this.noUpdateQbCustomers = noUpdateQbCustomers; 
	}
	
	public void setUsesFullName(boolean usesFullName) {
		this.usesFullName = usesFullName; 
	}
	
	public void setUseInvoiceNumber(boolean useInvoiceNumber) {
		this.useInvoiceNumber = useInvoiceNumber; 
	}
	
	public void setUsePaymentItems(boolean usePaymentItems) {
		this.usePaymentItems = usePaymentItems;
	}
	
	/**
	 * Keeps the caller's list itself, not a copy. The raw type means the element type is not
	 * checked here; a non-Site element makes the loop in toXml throw ClassCastException.
	 */
	public void setSites(ArrayList sites){
		this.sites=sites;
	}
	
	public void setHasLiveAccounting(boolean hasLiveAccounting) {
		this.hasLiveAccounting = hasLiveAccounting; 
	}
	
	public String getCompanyPath() {
		return companyPath; 
	}
	
	public String getAdjustmentAccount() {
		return inventoryAdjustmentsGlAccount; 
	}
	
	public String getNewItemAssetAccount() {
		return newItemAssetAccount; 
	}
	
	public String getNewItemCOGSAccount() {
		return newItemCOGSAccount; 
	}
	
	public String getCountryCode() {
		return countryCode;
	} 
	
	public boolean isSummarizeAllCashSales() {
		return summarizeAllCashSales;
	} 
	
	public boolean isPretest() {
		return pretest;
	} 
	
	public boolean isNoUpdateExistingQBCustomers() {
		return noUpdateQbCustomers;
	} 
	
	public boolean getUsesFullName() { 
		return usesFullName; 
	}
	
	public boolean getUseInvoiceNumber() {
		return useInvoiceNumber; 
	}
	
	public boolean getUsePaymentItems() {
		return usePaymentItems; 
	}
	
	/**
	 * Returns the live list, so a caller's additions or removals show up in later toXml output.
	 */
	public ArrayList<Site> getSites(){
		return sites;
	}
	
	public boolean hasLiveAccounting() {
		return  hasLiveAccounting;
	}
	
	/**
	 * Builds the elements in a fixed order, indented two spaces, with booleans written as true or
	 * false. For example countryCode "US" gives the line "  <countryCode>US</countryCode>"
	 * followed by a newline.
	 */
	public String toXml() {
		StringBuilder xml = new StringBuilder();

		xml.append("<QbConfiguration>\n");
		xml.append("  <companyPath>").append(companyPath).append("</companyPath>\n");
		xml.append("  <inventoryAdjustmentsGlAccount>").append(inventoryAdjustmentsGlAccount).append("</inventoryAdjustmentsGlAccount>\n");
		xml.append("  <newItemAssetAccount>").append(newItemAssetAccount).append("</newItemAssetAccount>\n");
		xml.append("  <newItemCOGSAccount>").append(newItemCOGSAccount).append("</newItemCOGSAccount>\n");
		xml.append("  <countryCode>").append(countryCode).append("</countryCode>\n");
		xml.append("  <summarizeAllCashSales>").append(summarizeAllCashSales).append("</summarizeAllCashSales>\n");
		xml.append("  <pretest>").append(pretest).append("</pretest>\n");
		xml.append("  <noUpdateQbCustomers>").append(noUpdateQbCustomers).append("</noUpdateQbCustomers>\n");
		xml.append("  <usesFullName>").append(usesFullName).append("</usesFullName>\n"); 
		xml.append("  <useInvoiceNumber>").append(useInvoiceNumber).append("</useInvoiceNumber>\n"); 
		xml.append("  <usePaymentItems>").append(usePaymentItems).append("</usePaymentItems>\n"); 
		xml.append("  <hasLiveAccounting>").append(hasLiveAccounting).append("</hasLiveAccounting>\n");
		xml.append("  <sites>\n");
		for(Site site : sites){
			// Each site's own XML goes on one line, indented four spaces inside the sites wrapper.
			xml.append("    ").append(site.toXml()).append("\n");
		}
		xml.append("  </sites>\n");
		
		// No newline follows the closing tag, unlike every inner line.
		xml.append("</QbConfiguration>");
		return xml.toString();
	}	
	
}
