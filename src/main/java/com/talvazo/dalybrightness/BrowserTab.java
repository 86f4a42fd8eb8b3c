package com.talvazo.dalybrightness;

// One browser tab, known by the id of its WebView
public class BrowserTab
{
    private final int id;

    public BrowserTab(int id)
    {
        this.id = id;
    }

    public int getId()
    {
        return this.id;
    }

    @Override
    public boolean equals(Object other)
    {
        return other instanceof BrowserTab && ((BrowserTab) other).id == this.id;
    }

    @Override
    public int hashCode()
    {
        return this.id;
    }
}
