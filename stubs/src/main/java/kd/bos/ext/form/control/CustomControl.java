// Stand-in of the platform's custom control: the data a plug-in sends it is kept, for the runner to show.
package kd.bos.ext.form.control;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.form.control.Control;

public class CustomControl extends Control {
    private Object data;

    public void setData(Object data) {
        this.data = data;
    }

    @Override
    public String display() {
        return data == null ? null : JSON.toJSONString(data, SerializerFeature.MapSortField, SerializerFeature.SortField,
            SerializerFeature.WriteDateUseDateFormat);
    }
}
