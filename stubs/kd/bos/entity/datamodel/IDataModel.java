// Stand-in for the host platform's kd.bos.entity.datamodel.IDataModel: a form's data model.
package kd.bos.entity.datamodel;

public interface IDataModel {
    void setValue(String key, Object value);

    void setValue(String key, Object value, int rowIndex);
}
