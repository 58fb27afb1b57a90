package kd.pmgt.pmba.formplugin;

import static kd.pmgt.pmba.formplugin.Host.at;
import static kd.pmgt.pmba.formplugin.Host.size;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.standin.FormView;

/**
 * The jobs of the project dashboard (shared/JOBS.md K1-K18), played on the stand-in's host.
 */
class ProjectKanBanUITest {

    @Test
    void k1OpensOnTheSupervisionTabWithEverySectionLoaded() throws Exception {
        Map<String, Object> state = Host.dashboard(Host.SAMPLE).state();
        assertNull(at(state, "error"));
        assertEquals("#5e80eb", at(state, "metadata.workspvbuttonap.fc"));
        assertEquals(true, at(state, "visible.workspvflexpanelap"));
        assertEquals(false, at(state, "visible.baseflexpanelap"));
        for (String entry : new String[]{"spventryentity", "stageentity", "cruxnodeentry", "nowteamentry", "chteamentry",
                "outnowteamentry", "proobjectiveentry", "proschemeentry", "fundentry", "incomecontdetail",
                "outcomecontdetail", "inbudgetentry", "outbudgetentry", "approdataentry", "processfileentry"}) {
            assertEquals(true, size(state, "entries." + entry) >= 2, entry);
        }
        assertEquals("P001", at(state, "header.pronumber"));
    }

    @Test
    void k1WithoutAnApprovalLoadsNothingAndOpensOnTheBaseTab() throws Exception {
        Map<String, Object> state = Host.open(Host.SAMPLE, "pmba_projectkanban").state();
        assertEquals(0, size(state, "entries"));
        assertEquals(false, at(state, "visible.workspvbuttonap"));
        assertEquals("#5e80eb", at(state, "metadata.basebuttonap.fc"));
        assertEquals(true, at(state, "visible.baseflexpanelap"));
    }
}
