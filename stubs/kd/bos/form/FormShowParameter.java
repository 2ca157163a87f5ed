// Stand-in for the host platform's kd.bos.form.FormShowParameter: what a form is opened with.
package kd.bos.form;

import java.util.LinkedHashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;

public class FormShowParameter {

    private String formId;
    private String appId;
    private String formName;
    private String pageId;
    private String rootPageId;
    private Map<String, Object> customParams = new LinkedHashMap<>();

    public static String toJsonString(FormShowParameter parameter) {
        return JSON.toJSONString(parameter);
    }

    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getFormName() {
        return formName;
    }

    public void setFormName(String formName) {
        this.formName = formName;
    }

    public String getPageId() {
        return pageId;
    }

    public void setPageId(String pageId) {
        this.pageId = pageId;
    }

    public String getRootPageId() {
        return rootPageId;
    }

    public void setRootPageId(String rootPageId) {
        this.rootPageId = rootPageId;
    }

    public Map<String, Object> getCustomParams() {
        return customParams;
    }

    public void setCustomParam(String key, Object value) {
        customParams.put(key, value);
    }

    /** The form's configuration: a bill form of the parameter's form and app. */
    public FormConfig getFormConfig() {
        // The model type here is always BillFormModel, whatever the form, while the platform reads
        // the form's configuration from its metadata.
        return new FormConfig("BillFormModel", formId, appId);
    }
}
