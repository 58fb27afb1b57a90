package kd.pmgt.pmba.formplugin;

import static kd.pmgt.pmba.formplugin.Host.at;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * The jobs of the stage budget monitor (shared/JOBS.md M1-M6), played on the stand-in's host.
 */
class ProjectStageBudgetMonitorTest {

    @Test
    void m1NewFormTakesTheUsersOrgAndHidesThePanels() throws Exception {
        Map<String, Object> state = Host.monitor(Host.SAMPLE).state();
        assertEquals(100L, at(state, "header.org.id"));
        assertEquals(false, at(state, "visible.budgetstagepanel"));
        assertEquals(false, at(state, "visible.stageversionpanel"));
        assertEquals(false, at(state, "visible.budgetpanel"));
    }
}
