package com.norrezo.monrepertoire.util;

/**
 * Class to simplify the iteration into the all accounts
 */
public class RawContactDescriptor
{
    /**
     * Both fields are final and set only in the constructor.
     */
    public final String contactId;
    public final String accountType;

    /**
     * Constructor
     * 
     * @param p_Id : String, the contact ID
     * @param p_Type : String, the account type
     */
    public RawContactDescriptor(String p_Id, String p_Type)
    {
        contactId = p_Id;
        accountType = p_Type;
    }
}
