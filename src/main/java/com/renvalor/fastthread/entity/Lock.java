/*
 * Represents a monitor id seen in a thread dump, together with a decimal form derived when the id
 * is set. Two locks count as equal when their id strings match or when both decimal forms exist
 * and match. FThread relies on this rule in its contains checks when it computes exclusive held
 * locks.
 */
package com.renvalor.fastthread.entity;

import com.renvalor.util.MathUtil;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class Lock
{
    private static final Logger s_logger = LogManager.getLogger(Lock.class);

    private String lockId;
    private String lockIdDecimal;
    private String lockDetails;
    private String threadHoldingLock;

    /**
     * Goes through setLockId so that the decimal form is derived here as well.
     */
    public Lock(String id)
    {
        this.setLockId(id);
    }

    public Lock(String id, String details)
    {
        this(id);
        this.lockDetails = details;
    }

    public String getLockId()
    {
        return lockId;
    }
    public void setLockId(String lockId)
    {
        this.lockId = lockId;
        try
        {
            this.lockIdDecimal = MathUtil.convertHexToDecimal(lockId);
        }
        catch(Exception e)
        {
            // ignored: lockIdDecimal stays unset
        }
    }

    public String getLockDetails()
    {
        return lockDetails;
    }
    public void setLockDetails(String lockDetails)
    {
        this.lockDetails = lockDetails;
    }

    public String getThreadHoldingLock()
    {
        return threadHoldingLock;
    }
    public void setThreadHoldingLock(String threadHoldingLock)
    {
        this.threadHoldingLock = threadHoldingLock;
    }

    @Override
    public String toString()
    {
        return "Lock [lockId=" + lockId + "]";
    }

    /**
     * Hashes the decimal form when it exists, so that locks matched through equal decimal forms
     * fall in the same bucket. It falls back to lockId, then to 0 when both are null.
     */
    @Override
    public int hashCode() {
        if (this.lockIdDecimal != null)
        {
            return this.lockIdDecimal.hashCode();
        }
        else if (this.lockId != null)
        {
            return this.lockId.hashCode();
        }
        return 0;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // Requires exactly the same class, so a subclass instance never equals a Lock.
        if (getClass() != obj.getClass())
            return false;
        Lock other = (Lock) obj;
        if (this.lockId.equals(other.lockId))
        {
            return Boolean.TRUE;
        }
        if (this.lockIdDecimal != null && other.lockIdDecimal != null && this.lockIdDecimal.equals(other.lockIdDecimal))
        {
            return Boolean.TRUE;
        }
        return Boolean.FALSE;
    }


}
