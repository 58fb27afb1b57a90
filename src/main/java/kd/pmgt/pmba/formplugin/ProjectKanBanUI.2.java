package kd.pmgt.pmba.formplugin;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.pmgt.pmba.formplugin.base.AbstractPmbaFormPlugin;

public class ProjectKanBanUI extends AbstractPmbaFormPlugin implements HyperLinkClickListener, RowClickEventListener {

    /**
     * True only when the given member's primary key matches the member on at least one row of
     * nowteamentry. A null member or an empty entry gives false.
     */
    private boolean checkIsNowMember(DynamicObject member) {
        if (member == null) {
            return false;
        }
        DynamicObjectCollection entries = this.getModel().getEntryEntity("nowteamentry");
        long count = entries.stream().filter(o -> member.getPkValue().equals(o.getDynamicObject("member").getPkValue())).count();
        return count > 0L;
    }

    private void initProSchemeData(DynamicObject proApp) {
        // The entry is cleared first so that reloading replaces the rows instead of adding
        // duplicates.
        this.getModel().deleteEntryData("proschemeentry");
        DynamicObject project = proApp.getDynamicObject("pro");
        QFilter proFilter = new QFilter("project", "=", project.getPkValue());
        // Only schemes of this project with billstatus "C" and progstatus other than "B" are
        // listed.
        proFilter.and(new QFilter("progstatus", "!=", "B"));
        proFilter.and(new QFilter("billstatus", "=", "C"));
        String fields = String.join(",", "progstatus", "programme");
        DynamicObject[] proSchemes = BusinessDataServiceHelper.load("pmas_projectprogramme", fields, new QFilter[]{proFilter});
        if (proSchemes != null && proSchemes.length > 0) {
            this.getModel().batchCreateNewEntryRow("proschemeentry", proSchemes.length);
            // Rows are created before init mode starts. The values are then written in init mode,
            // so field-change handlers do not fire for each row.
            this.getModel().beginInit();
            for(int i = 0; i < proSchemes.length; ++i) {
                this.getModel().setValue("progstatus", proSchemes[i].get("progstatus"), i);
                this.getModel().setValue("schemenumber", proSchemes[i].getPkValue(), i);
                if (i == 0) {
                    // No row index is given, so the header field programme takes its value from
                    // the first loaded scheme only.
                    this.getModel().setValue("programme", proSchemes[i].get("programme"));
                }
            }

            this.getModel().endInit();
        } else {
            // When no scheme matches, the panel is hidden and the entry stays empty.
            this.getView().setVisible(Boolean.FALSE, new String[]{"schemelap"});
        }

        this.getView().updateView("proschemeentry");
    }

    /**
     * This follows the same steps as initProSchemeData, applied to project objectives.
     */
    private void initProObjectiveData(DynamicObject proApp) {
        this.getModel().deleteEntryData("proobjectiveentry");
        DynamicObject project = proApp.getDynamicObject("pro");
        QFilter proFilter = new QFilter("project", "=", project.getPkValue());
        proFilter.and(new QFilter("objstatus", "!=", "B"));
        proFilter.and(new QFilter("billstatus", "=", "C"));
        String fields = String.join(",", "objstatus", "objective");
        DynamicObject[] proObjectives = BusinessDataServiceHelper.load("pmas_projectobjective", fields, new QFilter[]{proFilter});
        if (proObjectives != null && proObjectives.length > 0) {
            this.getModel().batchCreateNewEntryRow("proobjectiveentry", proObjectives.length);
            this.getModel().beginInit();
            for(int i = 0; i < proObjectives.length; ++i) {
                this.getModel().setValue("objstatus", proObjectives[i].get("objstatus"), i);
                this.getModel().setValue("billnumber", proObjectives[i].getPkValue(), i);
                if (i == 0) {
                    this.getModel().setValue("objective", proObjectives[i].get("objective"));
                }
            }

            this.getModel().endInit();
        } else {
            this.getView().setVisible(Boolean.FALSE, new String[]{"advconap"});
        }

        this.getView().updateView("proobjectiveentry");
    }
}
