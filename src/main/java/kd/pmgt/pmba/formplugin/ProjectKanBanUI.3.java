package kd.pmgt.pmba.formplugin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.AttachmentEdit;
import kd.bos.list.BillList;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.pmgt.pmba.formplugin.base.AbstractPmbaFormPlugin;
import kd.pmgt.pmbs.common.enums.DefaultEnum;
import kd.pmgt.pmbs.common.enums.StatusEnum;

/**
 * Form plugin that lists a project's tasks and fills attachment entries for its approval, process
 * documents, adjustments and audits. It also listens for hyperlink and row clicks.
 */
public class ProjectKanBanUI extends AbstractPmbaFormPlugin implements HyperLinkClickListener, RowClickEventListener {
    private static final Log logger = LogFactory.getLog(ProjectKanBanUI.class);

	/**
	 * Reloads the attachment entries of the form from the project approval, its process documents,
	 * adjustments and audits, and then filters the task list of the project.
	 */
	private void initProFileData(DynamicObject proapp) {
		// All five entries are cleared first, so that calling this again rebuilds the rows instead
		// of appending duplicates.
		this.getModel().deleteEntryData("approdataentry");
		this.getModel().deleteEntryData("processfileentry");
		this.getModel().deleteEntryData("approvalfileentry");
		this.getModel().deleteEntryData("auditfileentry");
		this.getModel().deleteEntryData("proauditfileentry");
		DynamicObject pro_kind = (DynamicObject) proapp.getDynamicObject("kind");
		DynamicObject pro_pro = (DynamicObject) proapp.getDynamicObject("pro");
		// control setting of the project kind
		QFilter kindFilter = new QFilter("projectkind", "=", pro_kind.getPkValue());
		DynamicObject proKindCtrlSetting = BusinessDataServiceHelper.loadSingle("pmbs_prokindctrlsetting",
				"attachtype,necessary,filetype,mustrecord", new QFilter[] { kindFilter });
		// attachment type -> necessary
		DynamicObjectCollection appAttachTpeSettingCols = proKindCtrlSetting
				.getDynamicObjectCollection("attachtypeentry");
		// Keyed by attachment type pk. Setting rows with no attachment type are skipped, and a
		// later row with the same type overwrites an earlier one.
		Map<Object, Integer> appattachTypeId2MustInputMap = new HashMap<>();
		if (appAttachTpeSettingCols != null && appAttachTpeSettingCols.size() > 0) {
			for (DynamicObject appAttachTypeSettingObj : appAttachTpeSettingCols) {
				if (appAttachTypeSettingObj != null && appAttachTypeSettingObj
						.getDynamicObject("attachtype") != null) {
					appattachTypeId2MustInputMap.put(
							appAttachTypeSettingObj.getDynamicObject("attachtype")
									.getPkValue(),
							appAttachTypeSettingObj.getInt("necessary"));
				}
			}
		}
		// file type -> must record
		DynamicObjectCollection fileTypeCols = proKindCtrlSetting
				.getDynamicObjectCollection("filetypeentry");
		// Keyed by file type pk, with the same rule as above: rows without a file type are
		// skipped, and later duplicates win.
		Map<Object, Integer> fileTypeId2MustInputMap = new HashMap<>();
		if (fileTypeCols != null && fileTypeCols.size() > 0) {
			for (DynamicObject fileTypeObj : fileTypeCols) {
				if (fileTypeObj != null && fileTypeObj
						.getDynamicObject("filetype") != null) {
					fileTypeId2MustInputMap.put(
							fileTypeObj.getDynamicObject("filetype").getPkValue(),
							fileTypeObj.getInt("mustrecord"));
				}
			}
		}
		// approval data of the project approval
		DynamicObjectCollection attachFileCols = proapp
				.getDynamicObjectCollection("attachtypeentry");
		DynamicObjectCollection approDataEntryCols = this.getModel()
				.getEntryEntity("approdataentry");
		DynamicObjectType approDataEntryDT = approDataEntryCols.getDynamicObjectType();
		for (DynamicObject attachFileObj : attachFileCols) {
			DynamicObject approDataEntryObj = new DynamicObject(approDataEntryDT);
			// The entry row reuses the pk of the approval's attachment-type row as its id.
			approDataEntryObj.set("id", attachFileObj.getPkValue());
			DynamicObject pmas_attachtype = (DynamicObject) attachFileObj
					.getDynamicObject("attachtype");
			approDataEntryObj.set("appattachtype", pmas_attachtype);
			// If the attachment type has no row in the kind control setting, the map lookup
			// returns null and appnecessary is left null.
			approDataEntryObj.set("appnecessary", appattachTypeId2MustInputMap.get(pmas_attachtype.getPkValue()));

			DynamicObjectCollection attachFileEntryCols = attachFileObj.getDynamicObjectCollection("upfile");
			DynamicObjectCollection attchFileEntryCols1 = approDataEntryObj
					.getDynamicObjectCollection("appattachfile");
			DynamicObjectType attchFileEntryDT1 = attchFileEntryCols1.getDynamicObjectType();
			for (DynamicObject attachFileEntryObj : attachFileEntryCols) {
				DynamicObject attchFileEntryObj1 = new DynamicObject(attchFileEntryDT1);
				// Only the fbasedataid reference is carried over. Approval data attachments are
				// not copied through temp files, unlike the other entries.
				attchFileEntryObj1.set("fbasedataid", attachFileEntryObj.getDynamicObject("fbasedataid"));
				attchFileEntryCols1.add(attchFileEntryObj1);
			}
			approDataEntryObj.set("appattachfile", attchFileEntryCols1);
			approDataEntryCols.add(approDataEntryObj);
		}
		// audited process documents of the project
		QFilter processfileFilter = new QFilter("project", "=",
				pro_pro.getPkValue());
		// Only process documents in checked status are shown.
		QFilter statusFilter = new QFilter("billstatus", "=", StatusEnum.CHECKED.getValue());
		DynamicObject[] processFileArray = BusinessDataServiceHelper.load("pmfs_projectprocessdoc",
				"billno, attachtype", new QFilter[] { processfileFilter, statusFilter });

		// One ORM instance serves every id batch and every bd_attachment read in this method.
		ORM orm = ORM.create();

		DynamicObjectCollection processFileCols = this.getModel().getEntryEntity("processfileentry");
		DynamicObjectType addDT = processFileCols.getDynamicObjectType();
		for (DynamicObject processFileObj : processFileArray) {
			List<Map<String, Object>> sources = AttachmentServiceHelper.getAttachments("pmfs_projectprocessdoc",
					processFileObj.getPkValue(), "attachmentpanel");
			// copy each attachment to a temp file under a new attachment id
			long ids[] = orm.genLongIds(EntityMetadataCache.getDataEntityType("bd_attachment"), sources.size());
			int index = 0;
			for (Map<String, Object> map : sources) {
				String url = (String) map.get("url");
				String name = (String) map.get("name");
				String isSaveAsTmpFile = saveAsTempFile(url, name);
				// Each attachment gets the next id from the batch, in the order the attachments
				// were returned, so every copy has its own id. For example, three attachments get
				// ids[0], ids[1] and ids[2], and index ends at 3.
				map.put("uid", String.valueOf(ids[index++]));
				// The url is replaced with the value returned by saveAsTempFile. That value, not
				// the original url, is what gets passed to saveAttachments below.
				map.put("url", isSaveAsTmpFile);
			}
			DynamicObject addObj = new DynamicObject(addDT);
			DynamicObject processattachtype = (DynamicObject) processFileObj.getDynamicObject("attachtype");
			addObj.set("id", processFileObj.getPkValue());
			addObj.set("processbillno", processFileObj.getString("billno"));
			addObj.set("processattachtype", processattachtype);
			// A process document without an attachment type gets a null necessary value instead of
			// a lookup.
			addObj.set("processnecessary",
					processattachtype != null ? fileTypeId2MustInputMap.get(processattachtype.getPkValue()) : null);

			DynamicObjectCollection processAttachFileCols = addObj.getDynamicObjectCollection("processattachfile");
			AttachmentEdit attachmentfield = (AttachmentEdit) this.getView().getControl("processattachfile");
			List<DynamicObject> listAttachFileObjs;
			// If saving fails, the stack trace is logged, a tip naming the bill number is shown,
			// and the method continues with an empty list. The process document row is still
			// added, just without attachments.
			try {
				listAttachFileObjs = attachmentfield.getAttachmentModel().saveAttachments(attachmentfield.getModel(),
                        this.getView().getPageId(), this.getModel().getDataEntityType().getName(), sources);
			} catch (Exception e) {
				StackTraceElement[] stackTraces = e.getStackTrace();
				StringBuilder stringBuilder = new StringBuilder();
				for (StackTraceElement stackTraceElement : stackTraces) {
					stringBuilder.append(stackTraceElement.toString()).append("\r\n");
				}
				logger.error(String.format("ProjectKanBanUI.initProFileData %s", stringBuilder.toString()));
				// The bill number of the failing process document fills the %s of the localized
				// message.
				this.getView().showTipNotification(String.format(ResManager.loadKDString("\u8fc7\u7a0b\u6587\u4ef6%s\u9644\u4ef6\u4f20\u8f93\u9519\u8bef\uff0c\u8bf7\u901a\u8fc7\u5173\u8054\u5355\u636e\u8d85\u94fe\u67e5\u770b\u9644\u4ef6\u3002",
						"ProjectKanBanUI_22", "pmgt-pmba-formplugin", new Object[0]), processFileObj.getString("billno")));
				listAttachFileObjs = new ArrayList<>();
			}
			Set<Object> attchIds = new HashSet<>(listAttachFileObjs.size());
			for (DynamicObject attachFileObj : listAttachFileObjs) {
				attchIds.add(attachFileObj.getPkValue());
			}
			// When the save failed, attchIds is empty. The filter then matches no bd_attachment
			// rows, so the attachment field of this row stays empty.
			QFilter idFilter = new QFilter("id", "in", attchIds);
			QFilter[] fillters = new QFilter[] { idFilter };
			DynamicObjectCollection tempCollections = orm.getByFilter("bd_attachment", fillters);
			for (DynamicObject attachFileObj : tempCollections) {
				// Each saved attachment becomes a new sub-row whose fbasedataid points at the
				// bd_attachment object.
				processAttachFileCols.addNew().set("fbasedataid", attachFileObj);
			}
			addObj.set("processattachfile", processAttachFileCols);
			processFileCols.add(addObj);
		}

		DynamicObjectCollection approvalfileentryCols = this.getModel().getEntryEntity("approvalfileentry");
		DynamicObjectType approvalfileentryDt = approvalfileentryCols.getDynamicObjectType();

		// latest audited adjustment, else the project approval itself
		QFilter approvalStatusFilter = new QFilter("billstatus", "=", StatusEnum.CHECKED.getValue());
		approvalStatusFilter.and(new QFilter("pro", "=", pro_pro.getPkValue()));
		// The results are sorted by auditdate descending, so prjAdjusts[0] below is the latest
		// audited adjustment for the project.
		DynamicObject[] prjAdjusts = BusinessDataServiceHelper.load("pmas_pro_approvaladjust",
				"id,billno,auditdate", new QFilter[] { approvalStatusFilter }, "auditdate desc");

		DynamicObject prjApp = BusinessDataServiceHelper.loadSingle("pmas_pro_approval", "billno", new QFilter[] {new QFilter("pro", "=", pro_pro.getPkValue())});

		// An audited adjustment takes precedence. The approval's own attachments are used only
		// when no audited adjustment exists. Either way, the row is added only when the chosen
		// bill has attachments.
		if (prjAdjusts != null && prjAdjusts.length > 0) {
			DynamicObject prjAdjust = prjAdjusts[0];
			List<Map<String, Object>> sources = AttachmentServiceHelper.getAttachments("pmas_pro_approvaladjust", prjAdjust.getPkValue(), "attachmentpanel");
			if (sources != null && sources.size() > 0) {
				long ids[] = orm.genLongIds(EntityMetadataCache.getDataEntityType("bd_attachment"), sources.size());
				int index = 0;
				for (Map<String, Object> map : sources) {
					String url = (String) map.get("url");
					String name = (String) map.get("name");
					String isSaveAsTmpFile = saveAsTempFile(url, name);
					map.put("uid", String.valueOf(ids[index++]));
					map.put("url", isSaveAsTmpFile);
				}
				DynamicObject appentrydata = new DynamicObject(approvalfileentryDt);
				appentrydata.set("id", prjAdjust.getPkValue());
				appentrydata.set("approvalbillno", prjAdjust.getString("billno"));

				DynamicObjectCollection apppAttachFileCols = appentrydata
						.getDynamicObjectCollection("apppattachfile");
				AttachmentEdit approvalAttachmentField = (AttachmentEdit) this.getView().getControl("apppattachfile");
				List<DynamicObject> listAttachFileObjs;
				try {
					listAttachFileObjs = approvalAttachmentField.getAttachmentModel().saveAttachments(approvalAttachmentField.getModel(),
							this.getView().getPageId(), this.getModel().getDataEntityType().getName(), sources);
				} catch (Exception e) {
					StackTraceElement[] stackTraces = e.getStackTrace();
					StringBuilder stringBuilder = new StringBuilder();
					for (StackTraceElement stackTraceElement : stackTraces) {
						stringBuilder.append(stackTraceElement.toString()).append("\r\n");
					}
					logger.error(String.format("ProjectKanBanUI.initProFileData %s", stringBuilder.toString()));
					// Both approval branches use the same message key, filled with the bill number
					// of whichever bill was used.
					this.getView().showTipNotification(String.format(ResManager.loadKDString("\u9879\u76ee\u4fe1\u606f\u8c03\u6574\u6587\u4ef6%s\u9644\u4ef6\u4f20\u8f93\u9519\u8bef\uff0c\u8bf7\u901a\u8fc7\u5173\u8054\u5355\u636e\u8d85\u94fe\u67e5\u770b\u9644\u4ef6\u3002",
							"ProjectKanBanUI_23", "pmgt-pmba-formplugin", new Object[0]), prjAdjust.getString("billno")));
					listAttachFileObjs = new ArrayList<>();
				}
				Set<Object> attchIds = new HashSet<>(listAttachFileObjs.size());
				for (DynamicObject attachFileObj : listAttachFileObjs) {
					attchIds.add(attachFileObj.getPkValue());
				}
				QFilter idFilter = new QFilter("id", "in", attchIds);
				QFilter[] fillters = new QFilter[] { idFilter };
				DynamicObjectCollection tempCollections = orm.query("bd_attachment", fillters);
				for (DynamicObject attachFileObj : tempCollections) {
					apppAttachFileCols.addNew().set("fbasedataid", attachFileObj);
				}
				// The attachment field is set back only when something was saved. Sub-rows added
				// through addNew are already held by the collection read from this entry.
				if(apppAttachFileCols.size()>0) {
					appentrydata.set("apppattachfile", apppAttachFileCols);
				}
				approvalfileentryCols.add(appentrydata);
			}
		} else {
			List<Map<String, Object>> sources = AttachmentServiceHelper.getAttachments("pmas_pro_approval", prjApp.getPkValue(), "attachmentpanel");
			if (sources != null && sources.size() > 0) {
				long ids[] = orm.genLongIds(EntityMetadataCache.getDataEntityType("bd_attachment"), sources.size());
				int index = 0;
				for (Map<String, Object> map : sources) {
					String url = (String) map.get("url");
					String name = (String) map.get("name");
					String isSaveAsTmpFile = saveAsTempFile(url, name);
					map.put("uid", String.valueOf(ids[index++]));
					map.put("url", isSaveAsTmpFile);
				}
				DynamicObject appentrydata = new DynamicObject(approvalfileentryDt);
				appentrydata.set("id", prjApp.getPkValue());
				appentrydata.set("approvalbillno", prjApp.getString("billno"));

				DynamicObjectCollection apppAttachFileCols = appentrydata
						.getDynamicObjectCollection("apppattachfile");
				AttachmentEdit approvalAttachmentField = (AttachmentEdit) this.getView().getControl("apppattachfile");
				List<DynamicObject> listAttachFileObjs;
				try {
					listAttachFileObjs = approvalAttachmentField.getAttachmentModel().saveAttachments(approvalAttachmentField.getModel(),
							this.getView().getPageId(), this.getModel().getDataEntityType().getName(), sources);
				} catch (Exception e) {
					StackTraceElement[] stackTraces = e.getStackTrace();
					StringBuilder stringBuilder = new StringBuilder();
					for (StackTraceElement stackTraceElement : stackTraces) {
						stringBuilder.append(stackTraceElement.toString()).append("\r\n");
					}
					logger.error(String.format("ProjectKanBanUI.initProFileData %s", stringBuilder.toString()));
					this.getView().showTipNotification(String.format(ResManager.loadKDString("\u9879\u76ee\u4fe1\u606f\u8c03\u6574\u6587\u4ef6%s\u9644\u4ef6\u4f20\u8f93\u9519\u8bef\uff0c\u8bf7\u901a\u8fc7\u5173\u8054\u5355\u636e\u8d85\u94fe\u67e5\u770b\u9644\u4ef6\u3002",
							"ProjectKanBanUI_23", "pmgt-pmba-formplugin", new Object[0]), prjApp.getString("billno")));
					listAttachFileObjs = new ArrayList<>();
				}
				Set<Object> attchIds = new HashSet<>(listAttachFileObjs.size());
				for (DynamicObject attachFileObj : listAttachFileObjs) {
					attchIds.add(attachFileObj.getPkValue());
				}
				QFilter idFilter = new QFilter("id", "in", attchIds);
				QFilter[] fillters = new QFilter[] { idFilter };
				DynamicObjectCollection tempCollections = orm.query("bd_attachment", fillters);
				for (DynamicObject attachFileObj : tempCollections) {
					apppAttachFileCols.addNew().set("fbasedataid", attachFileObj);
				}
				appentrydata.set("apppattachfile", apppAttachFileCols);
				approvalfileentryCols.add(appentrydata);
			}
		}
		DynamicObjectCollection auditfileentryCols = this.getModel().getEntryEntity("auditfileentry");
		DynamicObjectType auditfileentryDt = auditfileentryCols.getDynamicObjectType();

		// audited project audits of the project approval
		processfileFilter = new QFilter("project", "=", String.valueOf(prjApp.getPkValue()));
		statusFilter = new QFilter("billstatus", "=", StatusEnum.CHECKED.getValue());
		DynamicObject[] prjAudits = BusinessDataServiceHelper.load("pmas_proj_audit", "billno",
				new QFilter[] { processfileFilter, statusFilter });
		// Each checked audit with attachments adds its own row. Audits without attachments add
		// nothing.
		if (prjAudits != null && prjAudits.length > 0) {
			for (DynamicObject proAudit : prjAudits) {
				{
					List<Map<String, Object>> sources = AttachmentServiceHelper.getAttachments("pmas_proj_audit", proAudit.getPkValue(), "attachmentpanel");
					if (sources != null && sources.size() > 0) {
						long ids[] = orm.genLongIds(EntityMetadataCache.getDataEntityType("bd_attachment"), sources.size());
						int index = 0;
						for (Map<String, Object> map : sources) {
							String url = (String) map.get("url");
							String name = (String) map.get("name");
							String isSaveAsTmpFile = saveAsTempFile(url, name);
							map.put("uid", String.valueOf(ids[index++]));
							map.put("url", isSaveAsTmpFile);
						}
						DynamicObject auditentrydata = new DynamicObject(auditfileentryDt);
						auditentrydata.set("id", proAudit.getPkValue());
						auditentrydata.set("auditbillno", proAudit.getString("billno"));

						DynamicObjectCollection auditAttachFileCols = auditentrydata
								.getDynamicObjectCollection("auditattachfile");
						AttachmentEdit auditAttachmentField = (AttachmentEdit) this.getView().getControl("auditattachfile");
						List<DynamicObject> listAttachFileObjs;
						try {
							listAttachFileObjs = auditAttachmentField.getAttachmentModel().saveAttachments(auditAttachmentField.getModel(),
									this.getView().getPageId(), this.getModel().getDataEntityType().getName(), sources);
						} catch (Exception e) {
							StackTraceElement[] stackTraces = e.getStackTrace();
							StringBuilder stringBuilder = new StringBuilder();
							for (StackTraceElement stackTraceElement : stackTraces) {
								stringBuilder.append(stackTraceElement.toString()).append("\r\n");
							}
							logger.error(String.format("ProjectKanBanUI.initProFileData %s", stringBuilder.toString()));
							this.getView().showTipNotification(String.format(ResManager.loadKDString("\u7acb\u9879\u5ba1\u6279\u9644\u4ef6%s\u9644\u4ef6\u4f20\u8f93\u9519\u8bef\uff0c\u8bf7\u901a\u8fc7\u5173\u8054\u5355\u636e\u8d85\u94fe\u67e5\u770b\u9644\u4ef6\u3002",
									"ProjectKanBanUI_24", "pmgt-pmba-formplugin", new Object[0]), proAudit.getString("billno")));
							listAttachFileObjs = new ArrayList<>();
						}
						Set<Object> attchIds = new HashSet<>(listAttachFileObjs.size());
						for (DynamicObject attachFileObj : listAttachFileObjs) {
							attchIds.add(attachFileObj.getPkValue());
						}
						QFilter idFilter = new QFilter("id", "in", attchIds);
						QFilter[] fillters = new QFilter[] { idFilter };
						DynamicObjectCollection tempCollections = orm.query("bd_attachment", fillters);
						for (DynamicObject attachFileObj : tempCollections) {
							auditAttachFileCols.addNew().set("fbasedataid", attachFileObj);
						}
						if(auditAttachFileCols.size()>0) {
							auditentrydata.set("auditattachfile", auditAttachFileCols);
						}
						auditfileentryCols.add(auditentrydata);
					}
				}
			}
		}

		DynamicObjectCollection proauditfileentryCols = this.getModel().getEntryEntity("proauditfileentry");
		DynamicObjectType proauditfileentryDt = proauditfileentryCols.getDynamicObjectType();

		// audited approval audits of the project approval
		processfileFilter = new QFilter("proapp", "=", prjApp.getPkValue());
		statusFilter = new QFilter("billstatus", "=", StatusEnum.CHECKED.getValue());
		DynamicObject[] proAudits = BusinessDataServiceHelper.load("pmas_pro_app_audit", "billno",
				new QFilter[] { processfileFilter, statusFilter });
		// Each checked approval audit with attachments adds its own row in proauditfileentry.
		if (proAudits != null && proAudits.length > 0) {
			for (DynamicObject proAudit : proAudits) {
				List<Map<String, Object>> sources = AttachmentServiceHelper.getAttachments("pmas_pro_app_audit", proAudit.getPkValue(), "attachmentpanel");

				if (sources != null && sources.size() > 0) {
					long ids[] = orm.genLongIds(EntityMetadataCache.getDataEntityType("bd_attachment"), sources.size());
					int index = 0;
					for (Map<String, Object> map : sources) {
						String url = (String) map.get("url");
						String name = (String) map.get("name");
						String isSaveAsTmpFile = saveAsTempFile(url, name);
						map.put("uid", String.valueOf(ids[index++]));
						// Only the approval audit attachments are tagged with this form's entity
						// id and the pk of its current data entity. The other sources are saved
						// without these keys.
						map.put("entityNum", this.getView().getEntityId());
						map.put("billPkId", String.valueOf(this.getModel().getDataEntity().getPkValue()));
						map.put("url", isSaveAsTmpFile);
					}
					DynamicObject auditentrydata = new DynamicObject(proauditfileentryDt);
					auditentrydata.set("id", proAudit.getPkValue());
					auditentrydata.set("proauditbillno", proAudit.getString("billno"));

					DynamicObjectCollection auditAttachFileCols = auditentrydata
							.getDynamicObjectCollection("proauditattachfile");
					AttachmentEdit proauditAttachmentField = (AttachmentEdit) this.getView().getControl("proauditattachfile");
					List<DynamicObject> listAttachFileObjs;
					try {
						listAttachFileObjs = proauditAttachmentField.getAttachmentModel().saveAttachments(proauditAttachmentField.getModel(),
								this.getView().getPageId(), this.getModel().getDataEntityType().getName(), sources);
					} catch (Exception e) {
						StackTraceElement[] stackTraces = e.getStackTrace();
						StringBuilder stringBuilder = new StringBuilder();
						for (StackTraceElement stackTraceElement : stackTraces) {
							stringBuilder.append(stackTraceElement.toString()).append("\r\n");
						}
						logger.error(String.format("ProjectKanBanUI.initProFileData %s", stringBuilder.toString()));
						this.getView().showTipNotification(String.format(ResManager.loadKDString("\u6838\u51c6\u5ba1\u6279\u9644\u4ef6%s\u9644\u4ef6\u4f20\u8f93\u9519\u8bef\uff0c\u8bf7\u901a\u8fc7\u5173\u8054\u5355\u636e\u8d85\u94fe\u67e5\u770b\u9644\u4ef6\u3002",
								"ProjectKanBanUI_25", "pmgt-pmba-formplugin", new Object[0]), proAudit.getString("billno")));
						listAttachFileObjs = new ArrayList<>();
					}
					Set<Object> attchIds = new HashSet<>(listAttachFileObjs.size());
					for (DynamicObject attachFileObj : listAttachFileObjs) {
						attchIds.add(attachFileObj.getPkValue());
					}
					QFilter idFilter = new QFilter("id", "in", attchIds);
					QFilter[] fillters = new QFilter[] { idFilter };
					DynamicObjectCollection tempCollections = orm.query("bd_attachment", fillters);
					for (DynamicObject attachFileObj : tempCollections) {
						auditAttachFileCols.addNew().set("fbasedataid", attachFileObj);
					}
					if(auditAttachFileCols.size()>0) {
						auditentrydata.set("proauditattachfile", auditAttachFileCols);
					}
					proauditfileentryCols.add(auditentrydata);
				}
			}
		}
		List<QFilter> filters = new ArrayList<>();
		QFilter fTaskProRl = new QFilter("project.id", "=", pro_pro.getPkValue());
		filters.add(fTaskProRl);
		// The task list shows only the latest version of checked tasks whose relationtask is 0.
		QFilter fLatestTask = new QFilter("islatest", "=", "1")
                .and("status", "=", StatusEnum.CHECKED.getValue())
                .and("relationtask", "=", 0);
		filters.add(fLatestTask);
		QFilter filterTx = getTxTypeFilter();
		filters.add(filterTx);
		// only tasks with forced result documents
		QFilter filterIsForce = new QFilter("taskresultdocentry.force", "=", DefaultEnum.YES.getValue());
		filters.add(filterIsForce);
		// The filters replace those already on the list, and the list is sorted by taskseq
		// ascending before refreshing.
		BillList billList =(BillList)getControl("billlistap");
		billList.getFilterParameter().setQFilters(filters);
		billList.getFilterParameter().setOrderBy("taskseq asc");
		billList.refreshData();

		// The entry caches are updated before the views, so the views render the rows rebuilt
		// above.
		this.getModel().updateEntryCache(approDataEntryCols);
		this.getModel().updateEntryCache(processFileCols);
		this.getModel().updateEntryCache(approvalfileentryCols);
		this.getModel().updateEntryCache(auditfileentryCols);
		this.getModel().updateEntryCache(proauditfileentryCols);
		this.getView().updateView("approdataentry");
		this.getView().updateView("processfileentry");
		this.getView().updateView("approvalfileentry");
		this.getView().updateView("auditfileentry");
		this.getView().updateView("proauditfileentry");
	}

}
