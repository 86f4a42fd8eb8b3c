// Shared by the bundled pages. Setting: the search engine's id (cx of a Programmable Search Engine).
var SEARCH_ENGINE_ID = "000000000000000000000:placeholder";

// What a user typed in a search or address field: an address to go to, or words to search for
function submitTyped(text)
{
    text = text.trim();

    if (/^[a-z][a-z0-9+.-]*:\/\//i.test(text))
        android.Command("NavigateTo " + text);
    else if (text.indexOf(".") >= 0 && !/\s/.test(text))
        android.Command("NavigateTo https://" + text);
    else if (text.length > 0)
    {
        var words = encodeURIComponent(text);
        android.Command("NavigateToWithSearch https://cse.google.com/cse?cx=" + SEARCH_ENGINE_ID + "&q=" + words + " " + words);
    }

    return false;
}

// A UTF-8 value that Java passed Base64 encoded in the page's address (null when absent)
function base64Parameter(name)
{
    var value = new URLSearchParams(location.search).get(name);

    if (value === null)
        return null;

    var binary = atob(value.replace(/ /g, "+").replace(/\s/g, ""));
    return new TextDecoder().decode(Uint8Array.from(binary, function (c) { return c.charCodeAt(0); }));
}
