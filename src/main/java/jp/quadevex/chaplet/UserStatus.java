package jp.quadevex.chaplet;

/**
 * One member as the server's "status" line gives it: the display name, whether the member is
 * typing, and the primary plugin's status text.
 */
public class UserStatus
{
	private String name;
	private boolean writing;
	private String status;
	
	public void setName(String name)
	{
		this.name = name;
	}
	
	public String getName()
	{
		return name;
	}
	
	public void setWriting(boolean writing)
	{
		this.writing = writing;
	}
	
	public boolean isWriting()
	{
		return writing;
	}
	
	public void setStatus(String status)
	{
		this.status = status;
	}
	
	public String getStatus()
	{
		return status;
	}
}
