// The site's only script. It lists the latest stories from the app's feed proxy and shows the
// download link of the update manifest. The texts, in the page's language, stand on the page.
"use strict";

const lang = document.documentElement.lang;
const stories = document.getElementById("stories");
const download = document.getElementById("download");

function failed(element) {
    element.textContent = element.dataset.error;
}

function fetched(response) {
    if (!response.ok) throw new Error("HTTP " + response.status);
    return response;
}

fetch("/_android/feed/" + lang + ".xml")
    .then((response) => fetched(response).text())
    .then((text) => {
        const feed = new DOMParser().parseFromString(text, "application/xml");
        if (feed.querySelector("parsererror")) throw new Error("Unreadable feed");
        for (const item of feed.querySelectorAll("item")) {
            const title = item.querySelector("title").textContent.trim();
            const link = item.querySelector("link").textContent.trim();
            const story = document.createElement("a");
            story.href = link;
            story.textContent = title;
            const share = document.createElement("a");
            share.href = "/_android/share?url=" + encodeURIComponent(link)
                + "&title=" + encodeURIComponent(title);
            share.textContent = stories.dataset.share;
            const entry = document.createElement("li");
            entry.append(story, " · ", share);
            stories.append(entry);
        }
    })
    .catch(() => failed(stories));

fetch("/_android/update.json")
    .then((response) => fetched(response).json())
    .then((manifest) => {
        const link = document.createElement("a");
        link.href = manifest.url;
        link.textContent = download.dataset.label + " " + manifest.version;
        download.append(link);
    })
    .catch(() => failed(download));
