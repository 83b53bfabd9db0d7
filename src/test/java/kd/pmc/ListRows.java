package kd.pmc;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.list.ListView;
import standin.FormView;

/** The ids of the rows a list (an F7 list) shows. */
public final class ListRows {

    private ListRows() {
    }

    public static List<Object> pks(FormView list) {
        List<Object> pks = new ArrayList<>();
        for (DynamicObject row : ((ListView) list).rows()) {
            pks.add(row.getPkValue());
        }
        return pks;
    }
}
