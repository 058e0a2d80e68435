/*
 * Maps one row of the DynamoDB table "ClientesFeedback" to an object: ClienteID is the hash key,
 * and Empresa, Portal and Tenant are plain attributes.
 */
package br.com.lg.avaliacaoorganicaapp.ObjetosNegocio;

import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBAttribute;
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBHashKey;
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBTable;

@DynamoDBTable(tableName = "ClientesFeedback")
public class ClienteFeedback {
    private String clienteID;
    private String empresa;
    private String portal;
    private String tenant;

    /**
     * The mapper needs this public no-argument constructor to build instances when it loads rows.
     */
    public ClienteFeedback() {
    }

    /**
     * The annotations sit on the getters; the mapper pairs each one with its same-named setter to
     * write values back.
     */
    @DynamoDBHashKey(attributeName = "ClienteID")
    public String getClienteID() {
        return clienteID;
    }

    @DynamoDBAttribute(attributeName = "Empresa")
    public String getEmpresa() {
        return empresa;
    }

    @DynamoDBAttribute(attributeName = "Portal")
    public String getPortal() {
        return portal;
    }

    @DynamoDBAttribute(attributeName = "Tenant")
    public String getTenant() {
        return tenant;
    }

    public void setClienteID(String clienteID) {
        this.clienteID = clienteID;
    }

    public void setEmpresa(String empresa) {
        this.empresa = empresa;
    }

    public void setPortal(String portal) {
        this.portal = portal;
    }

    public void setTenant(String tenant) {
        this.tenant = tenant;
    }
}
