/* Stand-in for the host platform: marks properties that hold a value a voucher can use. */
package kd.bos.entity.property;

public interface IFieldHandle {
}
