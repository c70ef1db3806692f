console.log("--- theme loaded");
