/*
 * Task states with the string codes "0" to "4" stored in frm_task.taskstatus and
 * t_frm_task.ftaskstatus. STOPPED, FINISHED and ERROR are terminal.
 */
package kd.fi.frm.common.task;

/**
 * 任务状态
 */
public enum TaskStatusEnum {
    /**
     * 未开始
     */
    NOT_START("0"),
    /**
     * 进行中
     */
    DOING("1"),
    /**
     * 已结束
     */
    FINISHED("2"),
    /**
     * 异常
     */
    ERROR("3"),
    /**
     * 已停止
     */
    STOPPED("4");

    private final String value;

    TaskStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
