package com.mi.misupport.remote;

/**
 * The five transitions of the remote control state. The source states listed are the only ones
 * each transition accepts.
 */
interface IRemoteControl {

    /**
     * t1 : state->SEND_INVITE, only from IDLE.
     */
    void switchToSendInvite();

    /**
     * t2 : state->RECEIVE_INVITE, only from IDLE.
     */
    void switchToReceiveInvite();

    /**
     * t3 : state->CONTROLLING, only from SEND_INVITE.
     */
    void switchToControlling();

    /**
     * t4 : state->CONTROLLED, only from RECEIVE_INVITE.
     */
    void switchToControlled();

    /**
     * t5 : state->IDLE.
     */
    void switchToIdle();

}
