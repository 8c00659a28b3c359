/*
 * Runs read-only queries on a read replica when a system parameter allows it, and on the primary
 * otherwise. Both execute methods call isEnabled first, then run the caller's action inside an
 * RWContext opened for RW_KEY. If anything throws there, they run the same action again outside
 * the context.
 */
package kd.fi.frm.common.helper;

import java.util.function.Supplier;

import kd.bos.db.DB;
import kd.bos.db.splittingread.RWContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.frm.common.util.FaBillParamUtils;

/**
 * 读写分离工具类
 *
 * <p>开关：参数 frm_query_from_read，关闭时全部走主库。
 * <p>从库查询失败时自动回退主库重新执行。
 */
public class RWHelper {

    private static final Log logger = LogFactory.getLog(RWHelper.class);

    /** 从库路由标识 */
    private static final String RW_KEY = "fi.frm.basedata";
    
    /** 读写分离开关参数名 */
    private static final String PARAM_KEY = "frm_query_from_read";

    /**
     * 是否启用从库查询（读取参数配置）
     * 
     * 读取失败时默认返回 false（走主库）。
     */
    public static boolean isEnabled() {
        try {
            // The parameter is read for org id 0L, and any read error turns replica routing off
            // instead of failing the query.
            return FaBillParamUtils.getBooleanValue(0L, PARAM_KEY);
        } catch (Exception e) {
            logger.warn("[FRM-RW] 读取读写分离配置失败，使用默认值(禁用)。原因: {}", e.getMessage());
            return false;
        }
    }

    /**
     * 在从库中执行查询操作（带返回值），失败时回退主库重新执行
     *
     * @param action 包含查询逻辑的函数
     * @param <T>    返回值类型
     * @return 查询结果
     */
    public static <T> T executeWithSlave(Supplier<T> action) {
        // When routing is off, the action runs once and its exceptions reach the caller unchanged.
        if (!isEnabled()) {
            return action.get();
        }
        // try-with-resources closes the context, ending replica routing, before the catch block
        // runs the action again.
        try (RWContext context = DB.rw().create(RW_KEY)) {
            return action.get();
        } catch (Exception e) {
            logger.warn("[FRM-RW] 从库查询失败，回退到主库。原因: {}", e.getMessage());
            // The action can therefore run twice, so it must tolerate being repeated; an exception
            // from this second run propagates to the caller.
            return action.get();
        }
    }

    /**
     * 在从库中执行查询操作（无返回值），失败时回退主库重新执行
     *
     * @param action 包含查询逻辑的 Runnable
     */
    public static void executeWithSlaveVoid(Runnable action) {
        if (!isEnabled()) {
            action.run();
            return;
        }
        try (RWContext context = DB.rw().create(RW_KEY)) {
            action.run();
        } catch (Exception e) {
            logger.warn("[FRM-RW] 从库查询失败，回退到主库。原因: {}", e.getMessage());
            action.run();
        }
    }
}
