/*
 * Logger of a reconciliation run in analysis mode. Instead of writing to the log it collects the
 * analysis trace in order, one entry per call. A data set contributes its description and, only
 * when printDataSet is on, its rows rendered by ReconciliationUtil.dumpDataSet from a copy, so the
 * caller's data set is not consumed.
 */
package kd.fi.frm.common.model;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.fi.frm.common.util.ReconciliationUtil;

/**
 * 对账分析日志服务
 */
public class FrmAnalyzeLogger extends FrmLogger {
    /**
     * Fixed id for Java serialization; changing it breaks reading instances serialized earlier.
     */
    private static final long serialVersionUID = 8306742981544031562L;

    /**
     * 是否输出数据集内容
     */
    private boolean printDataSet;

    /**
     * 分析过程记录
     */
    private final List<String> traces = new ArrayList<>();

    public void setPrintDataSet(boolean printDataSet) {
        this.printDataSet = printDataSet;
    }

    /**
     * The live list of entries collected so far, oldest first.
     */
    public List<String> getTraces() {
        return traces;
    }

    @Override
    public void log(String info) {
        traces.add(info);
    }

    @Override
    public void logWithSerialize(String key, Object data) {
        traces.add(key + ":" + serialize(data));
    }

    /**
     * Example: with printDataSet on, a data set of two rows adds its description followed by the
     * dump of the header line and both rows; with it off, only the description.
     */
    @Override
    public void logDataSet(String dsDesc, DataSet originalDs) {
        if (printDataSet && originalDs != null) {
            traces.add(dsDesc + "\r\n" + ReconciliationUtil.dumpDataSet(originalDs));
        } else {
            traces.add(dsDesc);
        }
    }
}
