/*
 * Holds a read-only user session made of a numeric id, a uid string, an access token and a
 * DeviceInfo. Instances are built only by the nested Builder, either directly or through fromJson
 * parsing a JSON object. equals and hashCode cover all four fields, and a null string or device
 * field equals only null.
 */
package com.ixnoria.context.internal;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Ixnoria user session.<br/>
 * Read only object, please use {@linkplain Builder} to create one. 
 */
public final class UserSession 
{
  private final long id;
  
  private final String ixnoriaUid;
  
  private final String token;
  
  private final DeviceInfo device;
  
  /**
   * Copies the builder's values, so changing the builder afterwards does not affect sessions
   * already built.
   */
  private UserSession(Builder builder)
  {
    id = builder.id;
    ixnoriaUid = builder.ixnoriaUid;
    token = builder.token;
    device = builder.device;
  }
  
  public long getId() 
  {
    return id;
  }
  
  public String getIxnoriaUid() 
  {
    return ixnoriaUid;
  }
  
  /**
   * Returns the access token.
   */
  public String getToken() 
  {
    return token;
  }
  
  public DeviceInfo getDevice()
  {
    return device;
  }
  
  /**
   * A null object gives null. Otherwise "id", "ixnoria_uid", "token" and the "device" object are
   * required, and org.json's getters throw JSONException for a missing or mistyped key.
   */
  public static UserSession fromJson(JSONObject jObj) throws JSONException
  {
    UserSession user;
    
    if (jObj == null)
    {
      user = null;
    }
    else
    {
      long id = jObj.getLong("id");
      String ixnoriaUid = jObj.getString("ixnoria_uid");
      String token = jObj.getString("token");
      
      JSONObject deviceJObj = jObj.getJSONObject("device");
      // The nested device object is parsed by DeviceInfo.fromJson.
      DeviceInfo device = DeviceInfo.fromJson(deviceJObj);
      
      user = new Builder()
          .setId(id)
          .setIxnoriaUid(ixnoriaUid)
          .setToken(token)
          .setDevice(device)
          .build();
    }
    
    return user;
  }
  
  @Override
  public int hashCode() 
  {
    // Uses the same four fields as equals, so equal sessions hash alike.
    final int prime = 31;
    int result = 1;
    result = prime * result + ((ixnoriaUid == null) ? 0 : ixnoriaUid.hashCode());
    result = prime * result + ((device == null) ? 0 : device.hashCode());
    // Folds the long into an int by XORing its high and low halves; for example id 0x100000001
    // becomes 0x100000000, which casts to 0.
    result = prime * result + (int) (id ^ (id >>> 32));
    result = prime * result + ((token == null) ? 0 : token.hashCode());
    return result;
  }
  
  @Override
  public boolean equals(Object obj) 
  {
    if (this == obj)
    {
      return true;
    }
    
    if (obj == null)
    {
      return false;
    }
    
    // Exact class match; the class is final, so only other UserSession objects can be equal.
    if (getClass() != obj.getClass())
    {
      return false;
    }
    
    UserSession other = (UserSession) obj;
    
    if (ixnoriaUid == null) 
    {
      if (other.ixnoriaUid != null)
      {
        return false;
      }
    } 
    else if (!ixnoriaUid.equals(other.ixnoriaUid))
    {
      return false;
    }
    
    if (device == null) 
    {
      if (other.device != null)
      {
        return false;
      }
    } 
    else if (!device.equals(other.device))
    {
      return false;
    }
    
    if (id != other.id)
    {
      return false;
    }
    
    if (token == null) 
    {
      if (other.token != null)
      {
        return false;
      }
    } 
    else if (!token.equals(other.token))
    {
      return false;
    }
    
    return true;
  }
  
  /**
   * User object builder.
   */
  public static class Builder 
  {
    /**
     * Unset fields stay at 0 or null, and build performs no checks, so they pass straight into the
     * session.
     */
    private long id;
    
    private String ixnoriaUid;
    
    private String token;
    
    private DeviceInfo device;
    
    public Builder() {}
    
    public Builder setId(long id) 
    {
      this.id = id;
      return this;
    }
    
    public Builder setIxnoriaUid(String ixnoriaUid) 
    {
      this.ixnoriaUid = ixnoriaUid;
      return this;
    }
    
    public Builder setToken(String token) 
    {
      this.token = token;
      return this;
    }
    
    public Builder setDevice(DeviceInfo device)
    {
      this.device = device;
      return this;
    }
    
    /**
     * Each call creates a new session from the builder's current values.
     */
    public UserSession build() 
    {
      return new UserSession(this);
    }
  }
}
