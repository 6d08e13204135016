<% response.sendRedirect("Status"); %>
