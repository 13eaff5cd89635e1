package kd.tmc.fbp.service.ebservice.data;

/** Result status of a bank-enterprise call. */
public enum EBResultStatusCode {
    SUCCESS
}
