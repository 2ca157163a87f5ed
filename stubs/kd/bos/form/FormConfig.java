// Stand-in for the host platform's kd.bos.form.FormConfig: a form's configuration (model type,
// entity, app).
package kd.bos.form;

public class FormConfig {

    private String modelType;
    private String entityTypeId;
    private String appId;

    public FormConfig(String modelType, String entityTypeId, String appId) {
        this.modelType = modelType;
        this.entityTypeId = entityTypeId;
        this.appId = appId;
    }

    public String getModelType() {
        return modelType;
    }

    public String getEntityTypeId() {
        return entityTypeId;
    }

    public String getAppId() {
        return appId;
    }
}
