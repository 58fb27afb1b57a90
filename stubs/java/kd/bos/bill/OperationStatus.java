// Stand-in for the platform (see README): the status a bill opens in.
package kd.bos.bill;

public enum OperationStatus {
    VIEW
}
