// The dashboard page: plain JavaScript over the host's WebSocket and the plug-in's service methods.
(function() {
    'use strict';
    var UNIT = 90; // pixels of one grid unit
    var T = function( key ) { return ( window.i18n && window.i18n[key] ) || key; };
    var $ = function( id ) { return document.getElementById( id ); };
    var socket, structure = null, openId = null;

    function el( tag, attrs, children ) {
        var e = document.createElement( tag );
        Object.keys( attrs || {} ).forEach( function( k ) {
            if( k === 'text' ) { e.textContent = attrs[k]; } else if( k.indexOf( 'on' ) === 0 ) { e[k] = attrs[k]; } else { e.setAttribute( k, attrs[k] ); }
        } );
        ( children || [] ).forEach( function( c ) { e.appendChild( c ); } );
        return e;
    }

    function message( text ) { $( 'message' ).textContent = text || ''; }

    // calls a service method; an error answer shows its message
    function call( method, data ) {
        return fetch( '?method=' + encodeURIComponent( method ), { method: 'POST', credentials: 'same-origin', body: JSON.stringify( data || {} ) } )
            .then( function( r ) {
                return r.text().then( function( t ) {
                    var json = t ? JSON.parse( t ) : null;
                    if( !r.ok ) { throw new Error( json && json.error ? json.error : r.statusText ); }
                    message( '' );
                    return json;
                } );
            } ).catch( function( e ) { message( e.message ); throw e; } );
    }

    function send( event, data ) { socket.send( JSON.stringify( { event: event, data: data } ) ); }

    function showTree( list ) {
        var tree = $( 'tree' ), group = null;
        tree.textContent = '';
        list.forEach( function( d ) {
            if( d.group !== group ) {
                group = d.group;
                tree.appendChild( el( 'h3', { text: group || T( 'dashboard.page.nogroup' ) } ) );
            }
            tree.appendChild( el( 'a', { href: '/dashboard/d/' + d.id, 'class': d.id === openId ? 'active' : '', text: d.name, title: d.description || '',
                                        onclick: function( ev ) { ev.preventDefault(); open( d.id ); } } ) );
        } );
    }

    function open( id ) {
        openId = id;
        history.replaceState( null, '', '/dashboard/d/' + id );
        send( 'dashboard.connect', id );
    }

    function toolbar() {
        var bar = $( 'toolbar' );
        bar.textContent = '';
        bar.appendChild( el( 'button', { text: T( 'dashboard.page.new' ), onclick: function() { editDashboard( null ); } } ) );
        if( structure && structure.canwrite ) {
            bar.appendChild( el( 'button', { text: T( 'dashboard.page.rename' ), onclick: function() { editDashboard( structure ); } } ) );
            bar.appendChild( el( 'button', { text: T( 'dashboard.page.delete' ), onclick: deleteDashboard } ) );
            bar.appendChild( el( 'button', { text: T( 'dashboard.page.addwidget' ), onclick: addWidget } ) );
        }
    }

    // the form of a dashboard's name and group; saving keeps every other setting of the dashboard
    function editDashboard( current ) {
        var name = el( 'input', { value: current ? current.name : '' } );
        var group = el( 'input', { value: current && current.group ? current.group.value : '' } );
        var share = el( 'input', {} );
        var fields = [ el( 'label', { text: T( 'dashboard.page.name' ) }, [ name ] ), el( 'label', { text: T( 'dashboard.page.group' ) }, [ group ] ) ];
        if( !current ) { fields.push( el( 'label', { text: T( 'dashboard.page.share' ) }, [ share ] ) ); }
        form( fields, function() {
            var request = current ? Object.assign( {}, current, { widgets: undefined, canwrite: undefined } ) : { ownerSelection: 'current', permissions: [] };
            request.name = name.value;
            request.group = group.value ? { value: group.value, label: group.value } : null;
            request.bgImageUrl = current && current.bgimagehash ? 'data:UPLOADED' : null;
            var save = function() { return call( 'dashboard.save', request ).then( function( r ) { if( r && r.id ) { open( r.id ); } } ); };
            if( current || !share.value ) { return save(); }
            return call( 'dashboard_getusersandgroups', { searchTerm: share.value, targetSize: 1 } ).then( function( r ) {
                request.permissions = r.orderedList.slice( 0, 1 ).map( function( h ) {
                    var p = h.split( ':' );
                    return { type: p[0], id: p[1], canwrite: true };
                } );
                return save();
            } );
        } );
    }

    function deleteDashboard() {
        if( confirm( T( 'dashboard.page.confirmdelete' ) ) ) {
            call( 'dashboard.delete', { id: structure.id } ).then( function() { structure = null; openId = null; $( 'grid' ).textContent = ''; toolbar(); } );
        }
    }

    // the first free place of the grid for a widget of 3 x 2 units
    function freePlace() {
        for( var y = 0; ; y++ ) {
            for( var x = 0; x < 10; x++ ) {
                var taken = structure.widgets.some( function( w ) {
                    var p = w.position;
                    return x < p.x + p.width && x + 3 > p.x && y < p.y + p.height && y + 2 > p.y;
                } );
                if( !taken ) { return { x: x, y: y }; }
            }
        }
    }

    function addWidget() {
        call( 'dashboard.getwidgetlist', { filter: '' } ).then( function( r ) {
            var select = el( 'select', {} );
            Object.keys( r.widgets ).forEach( function( category ) {
                var optgroup = el( 'optgroup', { label: category } );
                r.widgets[category].forEach( function( w ) { optgroup.appendChild( el( 'option', { value: w.extensionName, text: w.displayName, title: w.description } ) ); } );
                select.appendChild( optgroup );
            } );
            form( [ select ], function() {
                var place = freePlace();
                return call( 'dashboard.newwidget', { dashboardId: structure.id, extensionName: select.value, x: place.x, y: place.y, width: 3, height: 2 } );
            } );
        } );
    }

    // a plain form of the widget's settings groups
    function editWidget( widget ) {
        call( 'dashboard.getwidgetsettings', { dashboardId: structure.id, widgetId: widget.id } ).then( function( r ) {
            var values = r.values || {}, inputs = {}, fields = [ el( 'h3', { text: r.widgetName } ) ];
            ( r.uiGroups || [] ).forEach( function( g ) {
                fields.push( el( 'h4', { text: g.label } ) );
                g.properties.forEach( function( p ) {
                    var v = values[p.key], input;
                    if( p.options ) {
                        input = el( 'select', {} );
                        p.options.forEach( function( o ) {
                            var option = el( 'option', { value: o.value, text: o.label } );
                            if( o.heading ) { option.disabled = true; }
                            input.appendChild( option );
                        } );
                        input.value = v == null ? '' : v;
                    } else if( p.type === 'checkbox' ) {
                        input = el( 'input', { type: 'checkbox' } );
                        input.checked = v === true;
                    } else if( p.type === 'multiline' || typeof v === 'object' && v !== null ) {
                        input = el( 'textarea', { rows: 3 } );
                        input.value = typeof v === 'object' && v !== null ? JSON.stringify( v ) : v == null ? '' : v;
                    } else {
                        input = el( 'input', { placeholder: p.placeholder || '' } );
                        input.value = v == null ? '' : v;
                    }
                    inputs[p.key] = { input: input, property: p, old: v };
                    fields.push( el( 'label', { text: p.label || p.key, title: p.tooltip || '' }, [ input ] ) );
                } );
            } );
            form( fields, function() {
                var result = Object.assign( {}, values );
                Object.keys( inputs ).forEach( function( key ) {
                    var i = inputs[key], text = i.input.value;
                    if( i.property.type === 'checkbox' ) { result[key] = i.input.checked; } else if( typeof i.old === 'object' && i.old !== null ) {
                        result[key] = JSON.parse( text );
                    } else if( /^(integer|float|unitnumber)$/.test( i.property.type ) || typeof i.old === 'number' ) {
                        result[key] = text === '' ? null : Number( text );
                    } else { result[key] = text; }
                } );
                return call( 'dashboard.widget.save', { dashboardId: structure.id, widgetId: widget.id, values: result } );
            } );
        } );
    }

    function form( fields, onSave ) {
        var box = $( 'form' );
        box.textContent = '';
        var close = function() { box.textContent = ''; };
        box.appendChild( el( 'div', { 'class': 'dashboard-form' }, fields.concat( [
            el( 'button', { text: T( 'dashboard.page.save' ), onclick: function() { onSave().then( close, function() {} ); } } ),
            el( 'button', { text: T( 'dashboard.page.cancel' ), onclick: close } ) ] ) ) );
    }

    function showStructure( s ) {
        message( '' );
        structure = s;
        openId = s.id;
        toolbar();
        var main = $( 'main' ), grid = $( 'grid' );
        main.style.background = s.bgcolor || '';
        main.style.color = s.fgcolor || '';
        main.style.backgroundImage = s.bgimagehash ? 'url("?method=dashboard.bgimage&id=' + s.id + '&h=' + s.bgimagehash + '")' : '';
        grid.textContent = '';
        s.widgets.forEach( function( w ) {
            var p = w.position, tools = el( 'span', { 'class': 'dashboard-widget-tools' } );
            if( s.canwrite ) {
                tools.appendChild( el( 'button', { text: T( 'dashboard.page.settings' ), onclick: function() { editWidget( w ); } } ) );
                tools.appendChild( el( 'button', { text: T( 'dashboard.page.remove' ), onclick: function() {
                    send( 'dashboard.widget.delete', { dashboardId: s.id, widgetId: w.id } );
                } } ) );
            }
            grid.appendChild( el( 'div', { id: 'w' + w.id, 'class': 'dashboard-widget ' + w.renderer,
                                           style: 'left:' + p.x * UNIT + 'px;top:' + p.y * UNIT + 'px;width:' + p.width * UNIT + 'px;height:' + p.height * UNIT + 'px' },
                                  [ tools, el( 'div', { 'class': 'dashboard-widget-title', text: w.rendererOptions.title || '' } ), el( 'div', { 'class': 'content' } ) ] ) );
        } );
    }

    // a table of rows of cells
    function table( rows ) {
        return el( 'table', {}, rows.map( function( row ) {
            return el( 'tr', {}, row.map( function( cell ) { return el( 'td', { text: cell == null ? '' : String( cell ) } ); } ) );
        } ) );
    }

    function showData( id, data, error ) {
        var box = document.getElementById( 'w' + id ), w = structure && structure.widgets.filter( function( x ) { return x.id === id; } )[0];
        if( !box || !w ) { return; }
        var content = box.querySelector( '.content' ), o = w.rendererOptions;
        content.textContent = '';
        if( error ) {
            content.appendChild( el( 'div', { 'class': 'dashboard-widget-error', text: data } ) );
            return;
        }
        var label = o.label ? el( 'div', { text: o.label } ) : el( 'span' );
        switch( w.renderer ) {
            case 'dashboard-widget-memo':
                content.innerHTML = data;
                break;
            case 'dashboard-widget-image':
                content.appendChild( el( 'img', { src: data } ) );
                break;
            case 'dashboard-widget-trafficlight':
                content.appendChild( el( 'span', { 'class': 'dashboard-light', style: 'background:' + ( data.color === 'off' ? '#888' : data.color ) } ) );
                content.appendChild( el( 'span', { text: data.note } ) );
                content.appendChild( label );
                break;
            case 'dashboard-widget-value':
                content.appendChild( el( 'div', { text: data.text, style: 'font-size:2em;color:' + ( data.foreground || '' ) + ';background:' + ( data.background || '' ) } ) );
                content.appendChild( label );
                break;
            case 'dashboard-widget-progress':
            case 'dashboard-widget-rating':
                var shown = typeof data.displayValue === 'object' ? data.displayValue.value : data.displayValue;
                content.appendChild( el( 'progress', { max: data.maxValue, value: data.value } ) );
                content.appendChild( el( 'div', { text: shown } ) );
                content.appendChild( label );
                break;
            case 'dashboard-widget-table':
                var cells = function( r ) { return r.values.map( function( c ) { return c.value; } ); };
                content.appendChild( table( [ data.category ].concat( data.rows.map( cells ) ) ) );
                break;
            default: // charts as plain tables: gauge value, or one row per series
                ( data.series || [] ).forEach( function( serie ) {
                    if( serie.type === 'gauge' ) {
                        content.appendChild( el( 'div', { text: serie.detail.formatter, style: 'font-size:2em' } ) );
                        content.appendChild( label );
                        return;
                    }
                    var header = data.xAxis ? data.xAxis.data : serie.data.map( function( d ) { return d.name; } );
                    var values = serie.data.map( function( d ) { return d !== null && typeof d === 'object' ? d.value : d; } );
                    content.appendChild( table( [ [ serie.name ].concat( header ), [ '' ].concat( values ) ] ) );
                } );
        }
    }

    function connect() {
        socket = new WebSocket( ( location.protocol === 'https:' ? 'wss://' : 'ws://' ) + location.host + '/ws' );
        socket.onopen = function() {
            send( 'dashboard.init' );
            var match = /\/dashboard\/d\/([A-Za-z0-9]+)/.exec( location.pathname );
            if( match ) { open( match[1] ); }
        };
        socket.onmessage = function( ev ) {
            var m = JSON.parse( ev.data ), d = m.data;
            switch( m.event ) {
                case 'dashboard.tree': showTree( d ); break;
                case 'dashboard.structure': showStructure( d ); break;
                case 'dashboard.widgetdata': showData( d.id, d.data, false ); break;
                case 'dashboard.widgeterror': showData( d.id, d.data, true ); break;
                case 'dashboard.notfound': structure = null; $( 'grid' ).textContent = ''; toolbar(); message( T( 'dashboard.page.notfound' ) ); break;
                case 'error': message( d.message ); break;
            }
        };
        socket.onclose = function() { setTimeout( connect, 3000 ); };
    }

    document.addEventListener( 'DOMContentLoaded', function() {
        toolbar();
        message( T( 'dashboard.page.empty' ) );
        connect();
    } );
})();
