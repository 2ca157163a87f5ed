// Stand-in for the host platform's kd.bos.entity.validate.BillStatus: a bill's status, stored as
// its letter (A saved, B submitted, C audited).
package kd.bos.entity.validate;

public enum BillStatus {
    A, B, C
}
