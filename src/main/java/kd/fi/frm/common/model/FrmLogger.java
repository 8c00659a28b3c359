/*
 * Logger of a reconciliation run outside analysis mode: every call goes to the class's log at info
 * level. logWithSerialize writes the data as JSON, or as its text when it cannot be serialized,
 * and logDataSet writes only the description, so the data set is neither read nor closed. The log
 * handle is static, so instances stay Java-serializable inside the parameter model.
 */
package kd.fi.frm.common.model;

import java.io.Serializable;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 对账日志服务
 */
public class FrmLogger implements Serializable {
    /**
     * Fixed id for Java serialization; changing it breaks reading instances serialized earlier.
     */
    private static final long serialVersionUID = -4619245003561937280L;

    private static final Log logger = LogFactory.getLog(FrmLogger.class);

    public void log(String info) {
        logger.info(info);
    }

    public void logWithSerialize(String key, Object data) {
        logger.info(key + ":" + serialize(data));
    }

    public void logDataSet(String dsDesc, DataSet originalDs) {
        logger.info(dsDesc);
    }

    /**
     * Example: a map {a=1} gives {"a":1}. A failure to serialize falls back to String.valueOf, so
     * logging never throws because of its data.
     */
    protected String serialize(Object data) {
        try {
            return SerializationUtils.toJsonString(data);
        } catch (Exception e) {
            return String.valueOf(data);
        }
    }
}
