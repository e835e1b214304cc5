// The tour map of map.html (online) and offline.html: the tiles as <img> at their XYZ places
// (256 px, named <z>_<x>_<y>.png, zoom 15 and 16), or the tour's custom map image over its bounds,
// and the POIs as numbered markers, the current one marked. Each page defines loadTour(), which
// reads the tour from window.Android. The app calls showMap() once the page has loaded, then the
// other functions below; the page calls Android.pageLoaded() and, when the current POI is
// tapped, Android.showContents().
var TILE = 256;
var MIN_ZOOM = 15;
var MAX_ZOOM = 16;

var tour;            // {pois: [{name, lat, lng}], tiles, defaultTile, customMap}
var zoom = MAX_ZOOM;
var center;          // world pixels at the current zoom
var current = 0;
var position = null; // {lat, lng}
var tileImages = {};

function project(lat, lng) {
    var scale = TILE * Math.pow(2, zoom);
    var sin = Math.sin(lat * Math.PI / 180);
    return {
        x: (lng + 180) / 360 * scale,
        y: (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * scale
    };
}

function place(element, point, origin) {
    element.style.left = (point.x - origin.x) + 'px';
    element.style.top = (point.y - origin.y) + 'px';
}

function draw() {
    var map = document.getElementById('map');
    var layer = document.getElementById('layer');
    var origin = {x: center.x - map.clientWidth / 2, y: center.y - map.clientHeight / 2};
    layer.innerHTML = '';

    if (tour.customMap) {
        var bounds = tour.customMap.bounds;
        var topLeft = project(bounds[1][0], bounds[0][1]);
        var bottomRight = project(bounds[0][0], bounds[1][1]);
        var image = document.createElement('img');
        image.className = 'custom';
        image.src = tour.tiles + tour.customMap.image.split('/').pop();
        image.style.width = (bottomRight.x - topLeft.x) + 'px';
        image.style.height = (bottomRight.y - topLeft.y) + 'px';
        place(image, topLeft, origin);
        layer.appendChild(image);
    } else {
        for (var x = Math.floor(origin.x / TILE); x * TILE < origin.x + map.clientWidth; x++) {
            for (var y = Math.floor(origin.y / TILE); y * TILE < origin.y + map.clientHeight; y++) {
                var name = zoom + '_' + x + '_' + y + '.png';
                if (!tileImages[name]) {
                    tileImages[name] = document.createElement('img');
                    tileImages[name].className = 'tile';
                    tileImages[name].onerror = function () {
                        this.onerror = null;
                        this.src = tour.defaultTile;
                    };
                    tileImages[name].src = tour.tiles + name;
                }
                place(tileImages[name], {x: x * TILE, y: y * TILE}, origin);
                layer.appendChild(tileImages[name]);
            }
        }
    }

    tour.pois.forEach(function (poi, i) {
        var marker = document.createElement('div');
        marker.className = i === current ? 'marker current' : 'marker';
        marker.textContent = i + 1;
        marker.title = poi.name;
        if (i === current) {
            marker.onclick = function () {
                Android.showContents();
            };
        }
        place(marker, project(poi.lat, poi.lng), origin);
        layer.appendChild(marker);
    });

    if (position) {
        var dot = document.createElement('div');
        dot.className = 'position';
        place(dot, project(position.lat, position.lng), origin);
        layer.appendChild(dot);
    }
}

function centerOn(lat, lng) {
    center = project(lat, lng);
    draw();
}

function setZoom(newZoom) {
    if (newZoom < MIN_ZOOM || newZoom > MAX_ZOOM) {
        return;
    }
    var factor = Math.pow(2, newZoom - zoom);
    zoom = newZoom;
    center = {x: center.x * factor, y: center.y * factor};
    draw();
}

/**
 * Called by the app once the page has loaded. The screen size makes the markers bigger on large
 * screens; the language picks the tile shown where the tour has none.
 */
function showMap(poiCount, densityDpi, screenSize, lang) {
    tour = loadTour(lang === 'fr' ? 'fr' : 'en');
    document.body.className = screenSize;
    current = Android.getCurrentPosition();
    showPoi(current);
    Android.pageLoaded();
}

function showPoi(i) {
    current = i;
    zoom = MAX_ZOOM;
    centerOn(tour.pois[i].lat, tour.pois[i].lng);
}

/** The whole tour: the POIs' box, at the closer zoom where it fits. */
function centerOnMap() {
    var lats = tour.pois.map(function (poi) { return poi.lat; });
    var lngs = tour.pois.map(function (poi) { return poi.lng; });
    var map = document.getElementById('map');
    for (zoom = MAX_ZOOM; zoom > MIN_ZOOM; zoom--) {
        var topLeft = project(Math.max.apply(null, lats), Math.min.apply(null, lngs));
        var bottomRight = project(Math.min.apply(null, lats), Math.max.apply(null, lngs));
        if (bottomRight.x - topLeft.x < map.clientWidth && bottomRight.y - topLeft.y < map.clientHeight) {
            break;
        }
    }
    centerOn((Math.max.apply(null, lats) + Math.min.apply(null, lats)) / 2,
        (Math.max.apply(null, lngs) + Math.min.apply(null, lngs)) / 2);
}

function centerOnPosition() {
    if (position) {
        centerOn(position.lat, position.lng);
    }
}

function showPosition(lat, lng) {
    position = {lat: lat, lng: lng};
    draw();
}

function hidePosition() {
    position = null;
    draw();
}

function turnWithDevice(event) {
    var heading = event.webkitCompassHeading !== undefined ? event.webkitCompassHeading : 360 - event.alpha;
    document.getElementById('layer').style.transform = 'rotate(' + (-heading) + 'deg)';
}

/** Turns the map so that it follows the device's heading, or back to north up. */
function followDirections(follow) {
    if (follow) {
        window.addEventListener('deviceorientation', turnWithDevice);
    } else {
        window.removeEventListener('deviceorientation', turnWithDevice);
        document.getElementById('layer').style.transform = '';
    }
}

/** The wider view around the user (or the current POI), or back to the current POI. */
function seeAround(around) {
    if (around) {
        zoom = MIN_ZOOM;
        var here = position || tour.pois[current];
        centerOn(here.lat, here.lng);
    } else {
        showPoi(current);
    }
}

// Dragging moves the map.
window.addEventListener('load', function () {
    var map = document.getElementById('map');
    var last = null;
    map.addEventListener('pointerdown', function (event) {
        last = {x: event.clientX, y: event.clientY};
    });
    map.addEventListener('pointermove', function (event) {
        if (last && tour && (Math.abs(event.clientX - last.x) + Math.abs(event.clientY - last.y) > 3)) {
            center = {x: center.x - event.clientX + last.x, y: center.y - event.clientY + last.y};
            last = {x: event.clientX, y: event.clientY};
            draw();
        }
    });
    window.addEventListener('pointerup', function () {
        last = null;
    });
    window.addEventListener('resize', function () {
        if (tour) {
            draw();
        }
    });
});
