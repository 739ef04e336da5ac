/*
 * Checks that QbConfiguration survives a round trip through toXml and the XML constructor. Every
 * setter's value, each boolean flag and both sites must read back the same. Writing the read copy
 * must then give identical XML.
 */
package LansaVo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import CyneVik.Site;

import java.util.ArrayList;

import org.junit.Test;

public class QbConfigurationTest {

    @Test
    public void xmlRoundTripKeepsEverySettingAndSite() {
        QbConfiguration configuration = new QbConfiguration();
        configuration.setCompanyPath("C:\\QB\\Shop.qbw");
        configuration.setAdjustmentAccount("Adjustments");
        configuration.setNewItemAssetAccount("Inventory Asset");
        configuration.setNewItemCOGSAccount("Cost of Goods Sold");
        configuration.setCountryCode("CA7");
        configuration.setSummarizeAllCashSales(true);
        // setPretestOff(true) reads back as isPretest() true, so both names refer to the same
        // stored flag.
        configuration.setPretestOff(true);
        configuration.setNoUpdateExistingQBCustomers(true);
        configuration.setUsesFullName(true);
        configuration.setUseInvoiceNumber(true);
        // This is the only false flag. A reader that returned true for every flag would fail on
        // it.
        configuration.setUsePaymentItems(false);
        configuration.setHasLiveAccounting(true);
        ArrayList<Site> sites = new ArrayList<Site>();
        sites.add(new Site("Main", "C:\\QB\\Shop.qbw"));
        // Annex has an empty path. Its site must still come back as the second of two sites, with
        // its item site intact.
        Site annex = new Site("Annex", "");
        annex.itemSite = "Store2";
        sites.add(annex);
        configuration.setSites(sites);

        // Builds a fresh object from the XML alone, so every value checked below had to pass
        // through the text.
        QbConfiguration read = new QbConfiguration(configuration.toXml());
        assertEquals("C:\\QB\\Shop.qbw", read.getCompanyPath());
        assertEquals("Adjustments", read.getAdjustmentAccount());
        assertEquals("Inventory Asset", read.getNewItemAssetAccount());
        assertEquals("Cost of Goods Sold", read.getNewItemCOGSAccount());
        assertEquals("CA7", read.getCountryCode());
        assertTrue(read.isSummarizeAllCashSales() && read.isPretest() && read.isNoUpdateExistingQBCustomers());
        assertTrue(read.getUsesFullName() && read.getUseInvoiceNumber() && read.hasLiveAccounting());
        assertFalse(read.getUsePaymentItems());
        assertEquals(2, read.getSites().size());
        assertEquals("C:\\QB\\Shop.qbw", read.getSites().get(0).path);
        assertEquals("Store2", read.getSites().get(1).itemSite);
        // Comparing the XML of both objects also catches any stored field the getters above do not
        // check.
        assertEquals(configuration.toXml(), read.toXml());
    }
}
