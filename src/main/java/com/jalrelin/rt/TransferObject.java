/*
 * Wraps one TransferObjectDTO and fills it through setters before it goes to the RT API. The
 * constructor gives the DTO an empty recipient list. addUserRecipient, setData, setTag and
 * setChannel write straight into it, and setAction maps an Actions constant to its action string.
 * getDTO returns that same DTO instance, so setters called afterwards still change what the caller
 * holds.
 */
package com.jalrelin.rt;

import java.util.ArrayList;

/**
 * A class to move the data between the engine and the RT API.
 * It is basically a different view of the TransferObjectDTO
 *
 */
public class TransferObject {

    /**
     * Created with the object and never replaced, so every setter and getDTO work on this one
     * instance.
     */
    private TransferObjectDTO dto = new TransferObjectDTO();

    /**
     * New Object
     */
    public TransferObject(){
        // TransferObjectDTO leaves recipients null, so the list is made here to let
        // addUserRecipient append without a null check.
        dto.recipients = new ArrayList<>();
    }

    /**
     * Each constant's action string is spelled exactly like its name; sync and callback are the
     * only constants without a case in setAction.
     */
    public enum Actions {setUserTag, getUserTag, broadcast, sendToUsers, sendToUsersResp, sync, callback, multipart, changeConfiguration,
        sendToBackend, sendToBackendM, subscribe, unsubscribe, createChannel, setChannelUsers, addUserToChannel, joinChannel, 
        broadcastToChannel, broadcastToChannelMultipart, generateChannel, getChannelUsers, getChannelUsersSync, isUserOnline,
        getUsersNum, broadcastUDP, sendToUsersUDP, broadcastToChannelUDP}


    /**
     * Appends in call order with no duplicate check, so adding the same user twice lists it twice.
     */
    public void addUserRecipient(String user){
        dto.recipients.add(user);
    }

    /**
     * Overwrites any earlier data; the DTO keeps only the last string set.
     */
    public void setData(String data){
        dto.data = data;
    }

    public void setTag(String tag){
        dto.tag = tag;
    }

    public TransferObjectDTO getDTO(){
        return dto;
    }

    public void setChannel(String ch){
        dto.channelName = ch;
    }

    /**
     * Writes the string matching the constant, so setAction(Actions.broadcastUDP) sets action to
     * "broadcastUDP"; a later call replaces an earlier one.
     */
    public void setAction(Actions action) {
        switch (action){

            case setUserTag:
                dto.action = "setUserTag";
                break;
            case getUserTag:
                dto.action = "getUserTag";
                break;
            case broadcast:
                dto.action = "broadcast";
                break;
            case sendToUsers:
                dto.action = "sendToUsers";
                break;
            case sendToUsersResp:
                dto.action = "sendToUsersResp";
                break;
            case multipart:
                dto.action = "multipart";
                break;
            case changeConfiguration:
                dto.action = "changeConfiguration";
                break;
            case sendToBackend:
                dto.action = "sendToBackend";
                break;
            case sendToBackendM:
                dto.action = "sendToBackendM";
                break;
            case subscribe:
                dto.action = "subscribe";
                break;
            case unsubscribe:
                dto.action = "unsubscribe";
                break;
            case createChannel:
                dto.action = "createChannel";
                break;
            case setChannelUsers:
                dto.action = "setChannelUsers";
                break;
            case addUserToChannel:
                dto.action = "addUserToChannel";
                break;
            case joinChannel:
                dto.action = "joinChannel";
                break;
            case broadcastToChannel:
                dto.action = "broadcastToChannel";
                break;
            case broadcastToChannelMultipart:
                dto.action = "broadcastToChannelMultipart";
                break;
            case generateChannel:
                dto.action = "generateChannel";
                break;
            case getChannelUsers:
                dto.action = "getChannelUsers";
                break;
            case getChannelUsersSync:
                dto.action = "getChannelUsersSync";
                break;
            case isUserOnline:
                dto.action = "isUserOnline";
                break;
            case getUsersNum:
                dto.action = "getUsersNum";
                break;
            case broadcastUDP:
                dto.action = "broadcastUDP";
                break;
            case sendToUsersUDP:
                dto.action = "sendToUsersUDP";
                break;
            case broadcastToChannelUDP:
                dto.action = "broadcastToChannelUDP";
                break;
            // Reached by sync and callback, which leave action unchanged: the empty string on a
            // fresh DTO unless it was set before.
            default:
                break;
        }
    }


}
